package welroren.secsignersigg;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single DES on 8 octet blocks, the building block of triple DES and the retail MAC.
 * {@link #processBlock} works in the direction set by the last init call.
 */
public class DesEngine extends BlockCipher {

	private Cipher encryptor;
	private Cipher decryptor;
	/**
	 * Before any init call both ciphers are null.
	 */
	private boolean encrypting;

	/**
	 * Set the key and process in encryption direction.
	 * @param key the 8 octet DES key
	 * @throws SecSignerCheckException if the key is not usable
	 */
	public void initEncrypt(byte[] key) throws SecSignerCheckException {
		setKey(key);
		encrypting = true;
	}

	/**
	 * Set the key and process in decryption direction.
	 * @param key the 8 octet DES key
	 * @throws SecSignerCheckException if the key is not usable
	 */
	public void initDecrypt(byte[] key) throws SecSignerCheckException {
		setKey(key);
		encrypting = false;
	}

	private final void setKey(byte[] key) throws SecSignerCheckException {
		// Only single DES keys of 8 octets are accepted; 16 or 24 octet triple DES keys are
		// refused.
		if (null == key || key.length != 8) {
			throw new SecSignerCheckException("DES: invalid key length");
		}
		try {
			SecretKeySpec spec = new SecretKeySpec(key, "DES");
			// ECB without padding: each 8 octet block is processed alone, with no chaining and no
			// padding added.
			encryptor = Cipher.getInstance("DES/ECB/NoPadding");
			encryptor.init(Cipher.ENCRYPT_MODE, spec);
			decryptor = Cipher.getInstance("DES/ECB/NoPadding");
			decryptor.init(Cipher.DECRYPT_MODE, spec);
		} catch (GeneralSecurityException e) {
			throw new SecSignerCheckException("DES: " + e.getMessage());
		}
	}

	/**
	 * Process whole blocks in the direction of the last init call.
	 * @return the number of octets written
	 */
	public int processBlock(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
		Cipher c = encrypting ? encryptor : decryptor;
		// A trailing partial block is skipped: inLen 20 processes 16 octets and returns 16. The
		// out array needs room for them from outOff.
		int len = inLen - (inLen % 8);
		byte[] result = c.update(in, inOff, len);
		System.arraycopy(result, 0, out, outOff, len);
		return len;
	}

	@Override
	public int getBlockSize() {
		return 8;
	}

	@Override
	public byte[] encryptBlock(byte[] data) {
		// Always encrypts, whatever direction the last init call set; only the first 8 octets are
		// used.
		return encryptor.update(data, 0, 8);
	}

	@Override
	public byte[] decryptBlock(byte[] data) {
		return decryptor.update(data, 0, 8);
	}
}
