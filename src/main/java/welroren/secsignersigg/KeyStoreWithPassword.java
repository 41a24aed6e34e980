package welroren.secsignersigg;

import java.security.KeyStore;
import java.util.Objects;

/**
 * Pairs a key store with its password. A null keyStore is rejected with NullPointerException.
 */
public class KeyStoreWithPassword {
	private KeyStore keyStore;
	private String password;

	/**
	 * Creates a new initialized KeyStoreWithPassword object.
	 *
	 * @param keyStore
	 *            the key store
	 * @param password
	 *            the password
	 */
	public KeyStoreWithPassword(final KeyStore keyStore, final String password) {
		Objects.requireNonNull(keyStore, "keyStore is null in KeyStoreWithPassword");
		Objects.requireNonNull(keyStore, "password is null in KeyStoreWithPassword");
		this.keyStore = keyStore;
		this.password = password;
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	public String getPassword() {
		return password;
	}
}
