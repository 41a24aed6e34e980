package welroren.secsignersigg;

/** AEAD cipher suite for TLS 1.2: the 12 byte nonce is the 4 byte implicit IV
 * followed by the 8 byte explicit nonce.
 */
public abstract class AeadCipher extends AesGcmCipher {

	public AeadCipher() {
		super();
	}

	public byte[] encrypt(byte[] plaintext, byte[] nonce, byte[] additionalData) throws TlsException {
		byte[] iv = new byte [12];
		// The client encrypts with peerIv and decrypts with localIv, so the meaning of the two
		// fields is swapped for the client role.
		byte[] ivPart = isClientSide() ? peerIv : localIv;
		System.arraycopy(ivPart, 0, iv, 0, 4);
		// The 8 byte explicit nonce follows the 4 byte implicit IV, making the 12 byte GCM nonce.
		System.arraycopy(nonce, 0, iv, 4, 8);
		return encryptAesGcm(getSendKey(), iv, plaintext, additionalData);
	}

	public byte[] decrypt(byte[] ciphertext, byte[] nonce, byte[] additionalData) throws TlsException {
		byte[] iv = new byte [12];
		byte[] ivPart = isClientSide() ? localIv : peerIv;
		System.arraycopy(ivPart, 0, iv, 0, 4);
		System.arraycopy(nonce, 0, iv, 4, 8);
		return decryptAesGcm(getReceiveKey(), iv, ciphertext, additionalData);
	}
	
	@Override
	public int getFixedIvLength() {
		return 4;
	}

	/**
	 * The explicit nonce sent with each TLS 1.2 GCM record is 8 bytes.
	 */
	public static int getExplicitNonceLength() {
		return 8;
	}
}
