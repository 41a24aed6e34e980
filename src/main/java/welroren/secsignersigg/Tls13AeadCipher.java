package welroren.secsignersigg;

/** AEAD cipher suite for TLS 1.3: the 12 byte nonce is the 64 bit record
 * sequence number, padded to 12 bytes and XORed with the IV.
 */
public abstract class Tls13AeadCipher extends AesGcmCipher {

	public Tls13AeadCipher() {
		super();
	}

	public byte[] encrypt(byte[] plaintext, long nonce, byte[] additionalData) throws TlsException {
		// Encryption uses the IV selected by isClientSide, decryption the other one, so both sides
		// derive matching nonces.
		return encryptAesGcm(getSendKey(), buildNonce(nonce, isClientSide()), plaintext, additionalData);
	}

	public byte[] decrypt(byte[] ciphertext, long nonce, byte[] additionalData) throws TlsException {
		return decryptAesGcm(getReceiveKey(), buildNonce(nonce, !isClientSide()), ciphertext, additionalData);
	}
	
	/**
	 * The 64 bit sequence number is placed big-endian in bytes 4 to 11, e.g. sequence 1 sets only
	 * byte 11 to 1, then it is XORed with the 12 byte IV.
	 */
	private final byte[] buildNonce(long nonce, boolean isPeerNonce) {
		byte[] nonceBytes = new byte [12];
		// const: 4 zero bytes
		// variable: 8 bytes
		nonceBytes[4] = (byte) ((nonce >> 56) & 0xFF);
		nonceBytes[5] = (byte) ((nonce >> 48) & 0xFF);
		nonceBytes[6] = (byte) ((nonce >> 40) & 0xFF);
		nonceBytes[7] = (byte) ((nonce >> 32) & 0xFF);
		nonceBytes[8] = (byte) ((nonce >> 24) & 0xFF);
		nonceBytes[9] = (byte) ((nonce >> 16) & 0xFF);
		nonceBytes[10] = (byte) ((nonce >> 8) & 0xFF);
		nonceBytes[11] = (byte) (nonce & 0xFF);
				
		return ArrayUtils.xor(nonceBytes, isPeerNonce? peerIv : localIv);
	}

	@Override
	public int getFixedIvLength() {
		// TLS 1.3 has no fixed IV part, so callers must not ask for one.
		throw new IllegalArgumentException("There is no implicit nonce size in TLS 1.3 cipher suites.");
	}

	public static int getDefaultNonceLength() {
		return 12;
	}

	/**
	 * Signature scheme ids that match the hash of the suite.
	 */
	public abstract int getRsaSignatureScheme();
	public abstract int getEcdsaSignatureScheme();
}
