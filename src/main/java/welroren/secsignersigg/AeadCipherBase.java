package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;

/**
 * State of a TLS cipher suite: the negotiated keys and IVs of both directions, the master secret,
 * and the parameters of the suite. The "read" key material is the client's write side, the "write"
 * key material the server's write side.
 */
public abstract class AeadCipherBase {

	/** Client write IV. */
	protected byte[] readKeyMaterial;
	/** Server write IV. */
	protected byte[] writeKeyMaterial;
	/** Client write key. */
	protected byte[] readKey;
	/** Server write key. */
	protected byte[] writeKey;
	/** Client write MAC key, null for AEAD suites. */
	protected byte[] readMacKey;
	/** Server write MAC key, null for AEAD suites. */
	protected byte[] handshakeMacKey;
	/** Output of the client side's record encryption. */
	protected ByteArrayOutputStream readBuffer;
	/** Output of the client side's flushed record encryption. */
	protected ByteArrayOutputStream writeBuffer;
	/** Output of the server side's record encryption. */
	protected ByteArrayOutputStream peerReadBuffer;
	/** Output of the server side's flushed record encryption. */
	protected ByteArrayOutputStream peerWriteBuffer;

	private byte[] masterSecret;
	private boolean clientSide;

	/**
	 * Set the keys derived from the key block (TLS 1.2) or the traffic secrets (TLS 1.3) and
	 * initialize the ciphers.
	 * @param serverSide set on the server side of the connection
	 * @throws TlsException if the ciphers cannot be initialized
	 */
	public void initKeys(byte[] clientWriteMacKey, byte[] serverWriteMacKey, byte[] clientWriteKey,
			byte[] serverWriteKey, byte[] clientWriteIv, byte[] serverWriteIv, byte[] masterSecret,
			boolean serverSide) throws TlsException {
		this.readMacKey = clientWriteMacKey;
		this.handshakeMacKey = serverWriteMacKey;
		this.readKey = clientWriteKey;
		this.writeKey = serverWriteKey;
		this.readKeyMaterial = clientWriteIv;
		this.writeKeyMaterial = serverWriteIv;
		this.masterSecret = masterSecret;
		// The stored flag is the inverse of the parameter, so isClientSide() is true when
		// serverSide is false.
		this.clientSide = !serverSide;
		// Runs last, after every key, IV and the master secret are stored, since subclasses read
		// the fields during initialization. If it throws, the fields already hold the new keys.
		process();
	}

	/**
	 * Initialize the ciphers with the keys set by {@link #initKeys}.
	 * @throws TlsException if the initialization fails
	 */
	protected abstract void process() throws TlsException;

	public boolean isClientSide() {
		return clientSide;
	}

	public byte[] getMasterSecret() {
		return masterSecret;
	}

	/** @return the TLS cipher suite id */
	public abstract int getSuiteId();

	/** @return the length of the encryption key in octets */
	public abstract int getKeySize();

	/** @return the hash of the suite, used by the PRF and the transcript */
	public abstract HashAlgorithm getDigest();

	public int getHashLength() {
		return getDigest().getDigestLength();
	}

	/** @return the length of the MAC key in octets, 0 for AEAD suites */
	public int getMacKeyLength() {
		return 0;
	}

	/** @return the cipher block size for padding, 0 if records are not padded */
	public int getBlockSize() {
		return 0;
	}

	/** @return the length of the IV taken from the key block by TLS 1.0 */
	public int getIvLength() {
		// Defaults to the block size, so a suite without padding has an IV length of 0 unless a
		// subclass overrides this.
		return getBlockSize();
	}

	/** @return the length of the implicit IV part of TLS 1.2 AEAD suites, 0 otherwise */
	public int getFixedIvLength() {
		return 0;
	}

	/** @return the number of octets a record grows by MAC or tag */
	public abstract int getOverhead();

	public abstract boolean isAead();

	/**
	 * Test whether a cipher suite uses an (EC)DHE key exchange over elliptic curves.
	 * @param suiteId the TLS cipher suite id
	 * @return true for the ECC suites 0xC0xx
	 */
	public static boolean isEcdheSuite(int suiteId) {
		// Only the high octet decides: 0xC02F >> 8 is 0xC0 and matches, while 0x009E >> 8 is 0x00
		// and does not.
		return (suiteId >> 8) == 0xC0;
	}
}
