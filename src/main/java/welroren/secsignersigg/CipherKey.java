package welroren.secsignersigg;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES block cipher with a given key of 16, 24 or 32 octets. Encrypts and decrypts single
 * 16 octet blocks; the chaining is done by the streams that use it.
 */
public class CipherKey extends BlockCipher {

	private final byte[] key;
	private final Cipher encryptor;
	private final Cipher decryptor;

	/**
	 * @param key the AES key
	 * @throws SecSignerCheckException if the key has no AES key length
	 */
	public CipherKey(byte[] key) throws SecSignerCheckException {
		if (null == key || (key.length != 16 && key.length != 24 && key.length != 32)) {
			// A null key is reported as length 0.
			throw new SecSignerCheckException("AES: invalid key length " + (null == key ? 0 : key.length));
		}
		// A copy, so later changes to the caller's array don't reach this object.
		this.key = key.clone();
		try {
			SecretKeySpec spec = new SecretKeySpec(key, "AES");
			encryptor = Cipher.getInstance("AES/ECB/NoPadding");
			encryptor.init(Cipher.ENCRYPT_MODE, spec);
			decryptor = Cipher.getInstance("AES/ECB/NoPadding");
			decryptor.init(Cipher.DECRYPT_MODE, spec);
		} catch (GeneralSecurityException e) {
			throw new SecSignerCheckException("AES: " + e.getMessage());
		}
	}

	/**
	 * @return the key length in octets
	 */
	public int getKeySize() {
		return key.length;
	}

	@Override
	public int getBlockSize() {
		return 16;
	}

	@Override
	public byte[] encryptBlock(byte[] data) {
		// ECB without padding keeps no state between calls, so each update of exactly 16 octets
		// returns one 16 octet block. Only the first 16 octets are read, and a shorter array
		// throws.
		return encryptor.update(data, 0, 16);
	}

	@Override
	public byte[] decryptBlock(byte[] data) {
		return decryptor.update(data, 0, 16);
	}
}
