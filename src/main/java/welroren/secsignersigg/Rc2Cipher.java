package welroren.secsignersigg;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC2 block cipher (RFC 2268) with 8 octet blocks, for password encrypted content of older
 * PKCS#12 and CMS files. The key length is also the effective key length.
 */
public class Rc2Cipher extends BlockCipher {

	private final int keyBits;
	private Cipher encryptor;
	private Cipher decryptor;

	/**
	 * @param keyBits the key length in bits, or the RC2 parameter version of RFC 2268 that its callers read and write
	 *            (160: 40 bits, as PKCS#12's pbeWithSHAAnd40BitRC2-CBC; 120: 64 bits; 58: 128 bits)
	 */
	public Rc2Cipher(int keyBits) {
		// Maps the version numbers 160, 120 and 58 to key lengths; other values are taken as bits.
		// For example, 160 gives 40 bits, so getKeySize is 5 octets. Key lengths of 160, 120 or 58
		// bits cannot be given directly.
		this.keyBits = keyBits == 160 ? 40 : keyBits == 120 ? 64 : keyBits == 58 ? 128 : keyBits;
	}

	/** @return the key length in octets */
	public int getKeySize() {
		// Integer division: a length that is not a multiple of 8 rounds down.
		return keyBits / 8;
	}

	public void initEncrypt(byte[] key) throws SecSignerCheckException {
		init(key);
	}

	public void initDecrypt(byte[] key) throws SecSignerCheckException {
		init(key);
	}

	/**
	 * Both directions are set up with the same key, so initEncrypt and initDecrypt are the same.
	 * One of them must run before encryptBlock or decryptBlock.
	 */
	private final void init(byte[] key) throws SecSignerCheckException {
		try {
			SecretKeySpec spec = new SecretKeySpec(key, "RC2");
			RC2ParameterSpec params = new RC2ParameterSpec(keyBits);
			// ECB without padding transforms exactly one block per call; any chaining is left to
			// the caller.
			encryptor = Cipher.getInstance("RC2/ECB/NoPadding");
			encryptor.init(Cipher.ENCRYPT_MODE, spec, params);
			decryptor = Cipher.getInstance("RC2/ECB/NoPadding");
			decryptor.init(Cipher.DECRYPT_MODE, spec, params);
		} catch (GeneralSecurityException e) {
			throw new SecSignerCheckException("RC2: " + e.getMessage());
		}
	}

	@Override
	public int getBlockSize() {
		return 8;
	}

	@Override
	public byte[] encryptBlock(byte[] data) {
		// Only the first 8 octets are used; a shorter array makes update throw.
		return encryptor.update(data, 0, 8);
	}

	@Override
	public byte[] decryptBlock(byte[] data) {
		return decryptor.update(data, 0, 8);
	}
}
