package welroren.secsignersigg;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with 16 octet tags for the TLS 1.2 and TLS 1.3 AEAD suites. The "peer" IV is the
 * client write IV, the "local" IV the server write IV.
 */
public abstract class AesGcmCipher extends AeadCipherBase {

	/** Client write IV. */
	protected byte[] peerIv;
	/** Server write IV. */
	protected byte[] localIv;

	/**
	 * The IV arrays are shared with the key material, not copied, so later changes to
	 * readKeyMaterial or writeKeyMaterial show through.
	 */
	@Override
	protected void process() {
		peerIv = readKeyMaterial;
		localIv = writeKeyMaterial;
	}

	/** @return the key of this side's sending direction */
	protected byte[] getSendKey() {
		// The read fields hold the client write direction, as the peer IV does, so a client sends
		// with readKey and a server with writeKey.
		return isClientSide() ? readKey : writeKey;
	}

	/** @return the key of this side's receiving direction */
	protected byte[] getReceiveKey() {
		return isClientSide() ? writeKey : readKey;
	}

	@Override
	public int getOverhead() {
		// Tag length in bytes, matching the 128 bit tag set in aesGcm.
		return 16;
	}

	@Override
	public boolean isAead() {
		return true;
	}

	/**
	 * Encrypt and append the tag.
	 * @throws TlsException if the cipher fails
	 */
	protected byte[] encryptAesGcm(byte[] key, byte[] nonce, byte[] plaintext, byte[] additionalData) throws TlsException {
		return aesGcm(Cipher.ENCRYPT_MODE, key, nonce, plaintext, additionalData);
	}

	/**
	 * Check the tag and decrypt.
	 * @throws TlsException if the tag does not match
	 */
	protected byte[] decryptAesGcm(byte[] key, byte[] nonce, byte[] ciphertext, byte[] additionalData) throws TlsException {
		return aesGcm(Cipher.DECRYPT_MODE, key, nonce, ciphertext, additionalData);
	}

	/**
	 * Builds a fresh Cipher per call, so no state carries over between records. Encryption returns
	 * the ciphertext with the 16 byte tag appended, and decryption expects the tag at the end of
	 * its input.
	 */
	private static byte[] aesGcm(int mode, byte[] key, byte[] nonce, byte[] data, byte[] additionalData) throws TlsException {
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
			// A null value authenticates no additional data.
			if (null != additionalData) {
				cipher.updateAAD(additionalData);
			}
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// Only the message is kept. A tag mismatch arrives here as an AEADBadTagException.
			throw new TlsException("AES-GCM " + (mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption") + " failed: " + e.getMessage());
		}
	}
}
