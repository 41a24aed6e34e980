package welroren.secsignersigg;

/**
 * Interface to source of key stores.
 */
public interface KeyStoreSource {

	ConnectorConfig getKeyStore();
	/**
	 * Releases the key store obtained from getKeyStore.
	 */
	void release();
}
