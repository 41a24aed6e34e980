package welroren.secsignersigg;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES key wrap (RFC 3394) of a content encryption key with a key encryption key, on the runtime's
 * AESWrap cipher.
 */
public final class KeyWrapper {

	/**
	 * Holds only static helpers.
	 */
	private KeyWrapper() {
	}

	/**
	 * @param key the key to wrap, a multiple of 8 bytes
	 * @param kek the AES key encryption key
	 * @return the wrapped key, 8 bytes longer than the key
	 * @throws CryptoException if the keys have no valid length
	 */
	public static byte[] wrap(byte[] key, byte[] kek) throws CryptoException {
		try {
			// A new Cipher for each call, because a Cipher instance keeps state between calls.
			Cipher cipher = Cipher.getInstance("AESWrap");
			// The size of the key encryption key sets the AES variant: 16, 24 or 32 bytes.
			cipher.init(Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"));
			// Example: a 16-byte key wraps to 24 bytes.
			return cipher.wrap(new SecretKeySpec(key, "AES"));
		} catch (GeneralSecurityException e) {
			throw new CryptoException("AES key wrap failed: " + e.getMessage());
		}
	}

	/**
	 * @param wrapped the wrapped key
	 * @param kek the AES key encryption key
	 * @return the unwrapped key
	 * @throws CryptoException if the integrity check fails, e.g. for a wrong key encryption key
	 */
	public static byte[] unwrap(byte[] wrapped, byte[] kek) throws CryptoException {
		try {
			Cipher cipher = Cipher.getInstance("AESWrap");
			cipher.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, "AES"));
			// A wrong key encryption key or a changed input fails the integrity check here.
			return cipher.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new CryptoException("AES key unwrap failed: " + e.getMessage());
		}
	}
}
