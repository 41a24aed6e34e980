/*
 * Shared CBC record handling for cipher suites: it sets up stream wrappers for the local and peer
 * directions, each writing into its own byte buffer, and computes record MACs through an Hmac that
 * a subclass installs. Subclasses supply the MAC key length and digest, and getOverhead follows
 * that length. Any setup failure is rethrown as a TlsException carrying only the exception's text.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;

public abstract class CbcCipherBase extends AbstractTlsCipher {

	/**
	 * Set by the subclass constructor; decryptRecord and decryptHandshakeRecord use it, so it must
	 * be set before either is called.
	 */
	protected Hmac cipher;

	@Override
	protected void initReadCipher(byte[] iv) throws TlsException
	{
		try {
			CipherKey key = new CipherKey(readKey);
			readBuffer = new ByteArrayOutputStream();

			// The read side hands the IV to the stream constructor, while the write side pushes it
			// through the stream instead.
			outputStream = new EncryptingStream(readBuffer, key, iv, false, false);
			
		} catch (Exception e) {
			throw new TlsException(e.toString());
		}
	}

	@Override
	protected void initWriteCipher(byte[] iv) throws TlsException
	{
		try {
			CipherKey key = new CipherKey(writeKey);
			writeBuffer = new ByteArrayOutputStream();

			flushingOutputStream = new AesOutputStream(writeBuffer, key, false, false);
			// The IV goes through the new stream before any record data, so it is the first
			// content written toward writeBuffer.
			flushingOutputStream.write(iv);

		} catch (Exception e) {
			throw new TlsException(e.toString());
		}
	}

	@Override
	protected void initPeerReadCipher(byte[] iv) throws TlsException
	{
		try {
			// The peer variants swap the keys: peer read uses writeKey and peer write uses
			// readKey, mirroring the local directions.
			CipherKey key = new CipherKey(writeKey);
			peerReadBuffer = new ByteArrayOutputStream();

			outputStream = new EncryptingStream(peerReadBuffer, key, iv, false, false);

		} catch (Exception e) {
			throw new TlsException(e.toString());
		}
	}

	@Override
	protected void initPeerWriteCipher(byte[] iv) throws TlsException
	{
		try {
			CipherKey key = new CipherKey(readKey);
			peerWriteBuffer = new ByteArrayOutputStream();

			flushingOutputStream = new AesOutputStream(peerWriteBuffer, key, false, false);
			flushingOutputStream.write(iv);

		} catch (Exception e) {
			throw new TlsException(e.toString());
		}
	}

	@Override
	public int getBlockSize()
	{
		return 16;
	}

	/**
	 * The HMAC appended to each record is as long as the MAC key.
	 */
	@Override
	public int getOverhead()
	{
		return getMacKeyLength();
	}

	/**
	 * Computes the HMAC of the given bytes with readMacKey through the subclass-chosen Hmac.
	 */
	@Override
	public byte[] decryptRecord(byte[] mac)
	{
		return cipher.calculate(mac, readMacKey);
	}

	@Override
	public byte[] decryptHandshakeRecord(byte[] mac)
	{
		return cipher.calculate(mac, handshakeMacKey);
	}
	
}
