package welroren.secsignersigg;

/** AEAD cipher suite for TLS 1.2: the 12 byte nonce is the 4 byte implicit IV
 * followed by the 8 byte explicit nonce.
 */
public abstract class AeadCipher extends AesGcmCipher {

	public AeadCipher() {
		super();
	}

	public byte[] encrypt(byte[] key, byte[] nonce, byte[] plaintext) throws TlsException {
		byte[] iv = new byte [12];
		// The client encrypts with peerIv and decrypts with localIv, so the meaning of the two
		// fields is swapped for the client role.
		byte[] ivPart = isClient() ? peerIv : localIv;
		System.arraycopy(ivPart, 0, iv, 0, 4);
		// The 8 byte explicit nonce follows the 4 byte implicit IV, making the 12 byte GCM nonce.
		System.arraycopy(nonce, 0, iv, 4, 8);
		return encryptAesGcm(key, iv, plaintext);
	}

	public byte[] decrypt(byte[] key, byte[] nonce, byte[] ciphertext) throws TlsException {
		byte[] iv = new byte [12];
		byte[] ivPart = isClient() ? localIv : peerIv;
		System.arraycopy(ivPart, 0, iv, 0, 4);
		System.arraycopy(nonce, 0, iv, 4, 8);
		return decryptAesGcm(key, iv, ciphertext);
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
