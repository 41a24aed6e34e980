package welroren.secsignersigg;

/**
 * Listener that is notified during the TLS handshake.
 */
public interface HandshakeListener {
	
	/**
	 * Called with a handshake key label and the transcript hash at that point. Throwing here
	 * aborts the connection.
	 */
	void onMessage(String handshakeKey, byte[] transcriptHash) throws TlsConnectionException;
}
