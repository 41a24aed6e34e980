package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;

import welroren.http.TCPHostPort;

/**
 * Provides small TLS modules, representing TLS records. Allows reading and writing records.
 * The handshake class ({@link TlsHandshake}) is used transparently.
 */
class TlsRecordStream
{
	/**
	 * Binary input stream from socket.
	 */
	private InputStream inputStream;
	/**
	 * Binary output stream to socket.
	 */
	private OutputStream output;
	/**
	 * Handshake instance that handles handshake messages.
	 */
	private TlsHandshake handshake;
	/**
	 * Indicates if the handshake has been completed.
	 */
	private boolean handshakeComplete;
	/**
	 * Current cipher write state.
	 */
	private AeadCipherBase writeState;
	/**
	 * Pending cipher write state, activated by a change_cipher_spec.
	 */
	private AeadCipherBase pendingWriteState;
	/**
	 * Mutex dedicated for write operations.
	 */
	private final Object writeLock = new Object();
	/**
	 * Current cipher read state.
	 */
	private AeadCipherBase readState;
	/**
	 * Pending cipher read state, activated by a change_cipher_spec.
	 */
	private AeadCipherBase pendingReadState;
	/**
	 * Sequence number for written records.
	 */
	private long writeSequence;
	/**
	 * Sequence number for read records.
	 */
	private long readSequence;
	/**
	 * Indicates if no more input is expected.
	 */
	private boolean inputClosed;
	/**
	 * Indicates if no more output is send.
	 */
	private boolean outputShutdown;
	/**
	 * X509 certificate chain (x-509 v3).
	 */
	private X509Cert[] certificateChain;
	/**
	 * Indicates if current session is used as a client.
	 */
	private boolean isClient;
	/**
	 * Minimum TLS version to use during handshake.
	 */
	private int minVersion;
	/**
	 * Maximum TLS version to use during handshake.
	 */
	private int maxVersion;
	/**
	 * Indicates that version 1.3 is allowed.
	 */
	private boolean maxTls13;
	/**
	 * Indicates that version 1.3 must be negotiated.
	 */
	private boolean minTls13;
	/**
	 * Version set during the handshake message exchange.
	 */
	private int negotiatedVersion = -1;
	/**
	 * TLS version for record layers.
	 */
	private int recordVersion = -1;
	/**
	 * Indicates that version 1.3 was negotiated.
	 */
	private boolean tls13Negotiated;
	/**
	 * Listener for handshake processes.
	 */
	private HandshakeListener handshakeListener;
	/**
	 * Application data received by a non-blocking read, returned by the next blocking read.
	 */
	private LinkedList<byte[]> pendingAppData = new LinkedList<byte[]>();
	/**
	 * IP address of client or server for this TLS session.
	 */
	private TCPHostPort remoteAddress;
	/**
	 * Hostname of the client or server for this TLS session.
	 */
	private String peerHost;

	public TlsRecordStream (InputStream inputStream, OutputStream outputStream,
		TlsClientSessionCache sessionCache, int minVersion, int maxVersion, boolean isServer)
	{
		this.inputStream = inputStream;
		output = outputStream;
		// Versions are clamped to 0..3 (SSL 3.0 to TLS 1.2), and any request above 3 sets the TLS
		// 1.3 flags instead. Example: min 4 and max 4 give minVersion 3, maxVersion 3, minTls13
		// true and maxTls13 true.
		this.minVersion = Math.max(0, Math.min(3, minVersion));
		this.maxVersion = Math.max(0, Math.min(3, maxVersion));
		maxTls13 = maxVersion > 3;
		minTls13 = minVersion > 3;

		handshake = new TlsHandshake(this, sessionCache, isServer);

		handshakeComplete = false;
	}

	/**
	 * Client constructor.
	 *
	 * @param inputStream   Stream with TLS messages from server.
	 * @param outputStream  Stream to send TLS messages to the server.
	 * @param random        Randomness source for handshake messages.
	 * @param sessionCache  Stored TLS instances that may be reused in case of resumption.
	 * @param minVersion	minimum TLS version
     * @param maxVersion	maximum TLS version
	 */
	public TlsRecordStream (InputStream inputStream, OutputStream outputStream,
		SecureRandomSource random, TlsSessionCache sessionCache, int minVersion, int maxVersion)
	{
		this.inputStream = inputStream;
		output = outputStream;
		this.minVersion = Math.max(0, Math.min(3, minVersion));
		this.maxVersion = Math.max(0, Math.min(3, maxVersion));
		maxTls13 = maxVersion > 3;
		minTls13 = minVersion > 3;
		isClient = true;

		handshake = new TlsHandshake(this, random, sessionCache);

		handshakeComplete = false;
	}

	/**
	 * Performs the client-side handshake.
	 *
	 * @param sessionId       Session ID to resume or null.
	 * @param activeSuitebuf  Cipher state of the session to resume.
	 * @param certificates    Certificate chain of the session to resume.
	 * @param hostname        Host name of the server.
	 * @return TLS session ID.
	 * @throws TlsException  On any handshake error.
	 * @throws IOException   Read/write exception.
	 */
	public byte[] clientHandshake (byte[] sessionId, AeadCipherBase activeSuitebuf,
		X509Cert[] certificates, String hostname)
	throws TlsException, IOException
	{
		// ClientHello goes out under the highest allowed pre-1.3 record version until setVersion
		// records what was negotiated.
		recordVersion = getMaxVersion(); // record version starts with the maximum version
		handshake.sendClientHello(recordVersion, maxTls13, sessionId, activeSuitebuf, certificates,
			hostname);
		// handshake
		while (!handshake.isHandshakeDone())
		{	
			byte[] rec = readRecord(false);
			if (null == rec)
			{
				throw new TlsException("EOF while handshake");
			}
		}
		byte[] b = handshake.getSessionId();
		handshakeComplete = true;
		return b; // return TLS session ID for resumption
	}

	/**
	 * Server-side handshake.
	 *
	 * @param checkClientAuth	require client authentication
	 * @return TLS session ID.
	 * @throws TlsException  On any handshake or connection exception.
	 * @throws IOException   Read/write exception.
	 * @throws EOFException  EOF at beginning of handshake.
	 */
	public synchronized byte[] serverHandshake (boolean checkClientAuth)
	throws TlsException, IOException, EOFException
	{
		handshake.setTicketsEnabled(checkClientAuth);
		boolean oneRec = false;
		while (!handshake.isHandshakeDone())
		{
			byte[] rec = readRecord(false);
			if (null == rec)
			{
				// EOF before any record comes back as EOFException, so a connection closed without
				// any TLS traffic can be told apart from a handshake that was cut off.
				if (!oneRec)
				{
					throw new EOFException("Client closed the TCP connection before sending any byte.");
				}
				throw new TlsException("Client closed the TCP connection during the TLS handshake.");
			}
			oneRec = true;
		}
		// handshake is done
		byte[] b = handshake.getSessionId();
		handshakeComplete = true;
		return b; // return TLS session ID
	}

	/**
	 * Indicates if the handshake procedure was completed successfully.
	 *
	 * @return True if handshake was successfully completed.
	 */
	public boolean isHandshakeComplete ()
	{
		return !isClient && handshake.isFinishedSent();
	}

	/**
	 * Extracts active cipher state.
	 *
	 * @return  Cipher session state after handshake.
	 * @throws TlsException  If read and write state are different.
	 */
	public AeadCipherBase getConnectionState () throws TlsException
	{
		// This compares references, so it passes only when both directions use the same object, as
		// after setActiveState or after both halves of one setPendingState are activated.
		if (writeState != readState)
		{
			throw new TlsException("cipher suites not equal");
		}
		return writeState;
	}

	/**
	 * Returns the active write state.
	 *
	 * @return Active write-state.
	 */
	protected AeadCipherBase getWriteState ()
	{
		return writeState;
	}
	/**
	 * Sets the pending read and write state.
	 *
	 * @param pendingState  State activated by the next change_cipher_spec.
	 */
	public void setPendingState (AeadCipherBase pendingState)
	{
		pendingWriteState = pendingState;
		pendingReadState = pendingState;
	}

	/**
	 * Set the active cipher state.
	 *
	 * @param activeState  State for reading and writing.
	 */
	public void setActiveState (AeadCipherBase activeState)
	{
		// Both sequence numbers restart at 0 whenever a new state becomes active.
		writeState = activeState;
		writeSequence = 0;
		readState = activeState;
		readSequence = 0;
	}

	protected AeadCipherBase getPendingWriteState ()
	{
		return pendingWriteState;
	}

	/**
	 * Activates the pending write state.
	 */
	public void activatePendingWriteState ()
	{
		writeState = pendingWriteState;
		writeSequence = 0;
	}

	/**
	 * Activates the pending read state.
	 */
	public void activatePendingReadState ()
	{
		readState = pendingReadState;
		readSequence = 0;
	}

	/**
	 * Writes a Change Cipher Spec message.
	 *
	 * @throws TlsException
	 * @throws IOException
	 */
	public void sendChangeCipherSpec() throws TlsException, IOException
	{
		// writeRecord takes the same lock again, which Java monitors allow. Holding it across both
		// steps means no other record can be written between the change_cipher_spec and the switch
		// to the new write state.
		synchronized (writeLock)
		{
			byte[] bb =	new byte[] { 0x01 };
			writeRecord(bb, 0x14);
			if (!tls13Negotiated) // TLS up to 1.2
			{
				// Up to TLS 1.2 the new write keys take effect right after change_cipher_spec.
				// With TLS 1.3 the write state is left unchanged here.
				activatePendingWriteState();
			}
		}
	}

	/**
	 * Writes a record to the Stream.
	 *
	 * @param content          Content plain text.
	 * @param fragmentType  Content encryption or info (change_cipher_spec, 
	 *                      application_data etc.)
	 * @throws TlsException  On any IO error.
	 */
	public void writeRecord(byte[] content, int fragmentType) throws TlsException, IOException
	{
		if (outputShutdown)
		{
			throw new TlsException("output already shut down");
		}
		byte[] enc = content;
		// explicit IV from TLS 1.1 on
		boolean explicitIv = 1 < recordVersion;

		// serialize write operations
		synchronized (writeLock)
		{
			if (null != writeState)
			{
				int length = content.length;
				byte[] additional = null;
				if (!writeState.isAead())
				{
					// MAC input includes the content
					additional = new byte[13 + length];
				}
				else
				{
					additional = new byte[13];
				}
				// for the MAC the content starts at the 13th byte of the buffer
				buildAdditionalData(additional, writeSequence, (byte)fragmentType,
					(byte)0x03, (byte)recordVersion, length);
				if (writeState.isAead())
				{
					// don't append implicit part of AEAD nonce for sending
					if (tls13Negotiated)
					{
						Tls13AeadCipher tls13 = (Tls13AeadCipher)writeState;
							// TLSInnerPlaintext includes content type byte
							int encLength = length + 1 + tls13.getOverhead();
							int i = 0;
							// seal the content type into the plain text
							byte[] tls = new byte[length + i + 1];
							System.arraycopy(content, 0, tls, i, length);
							// The real content type goes in as the last plaintext byte, and the
							// outer record is always sent as application_data (0x17).
							tls[tls.length-1] = (byte)fragmentType;					
							enc = tls13.encrypt(tls, writeSequence, buildRecordHeader(encLength));
							if (enc.length != encLength)
							{
								throw new TlsException("The AEAD encrypted fragment length is "
									+ enc.length + " bytes instead of the expected " + encLength);
							}
							fragmentType = 0x17;
					}
					else
					{
						AeadCipher aes = (AeadCipher)writeState;
						int explicitNonceLength = AeadCipher.getExplicitNonceLength();
						byte[] nonce = new byte[explicitNonceLength];
						// The explicit nonce is the first bytes of the additional data, which
						// begin with the big-endian write sequence number, so each sequence number
						// gives a different nonce.
						System.arraycopy(additional, 0, nonce, 0, nonce.length);
						byte[] ciphertext = aes.encrypt(content, nonce, additional);
						enc = new byte[nonce.length + ciphertext.length];
						System.arraycopy(nonce, 0, enc, 0, explicitNonceLength);
						// append ciphertext to nonce
						System.arraycopy(ciphertext, 0, enc, explicitNonceLength, ciphertext.length);
					}
					// The sequence number counts every protected record, on both the TLS 1.3 and
					// the TLS 1.2 AEAD path. It goes back to 0 only when a new write state is
					// activated.
					writeSequence ++;
				}
				else // !isAead()
				{
					AbstractTlsCipher tls = (AbstractTlsCipher)writeState;
					// MAC gets appended
					int tagLength = writeState.getOverhead();
					// length with authentication bytes
					int fragmentLength = length + tagLength;
					// length after padding
					int encryptedLength = length + tagLength;
					int blockSize = writeState.getBlockSize();
					if (blockSize > 0)
					{
						fragmentLength ++; // pad count
						// round up fragmentLength to next multiple of blockSize
						encryptedLength = ((fragmentLength - 1) / blockSize + 1) * blockSize;
					}
					// Rejects any encrypted length of 32768 bytes or more before the buffer is
					// built.
					if (encryptedLength >> 15 != 0)
					{
						throw new TlsException("Record too long: " + encryptedLength);
					}
					byte[] tbe = new byte[encryptedLength];
					int padLength = encryptedLength - fragmentLength;
					System.arraycopy(content, 0, tbe, 0, length); // append authentication bytes later
					System.arraycopy(content, 0, additional, 13, length);
					byte[] auth = null;
					// The client computes its MAC with decryptRecord and the server with
					// decryptHandshakeRecord. decryptRecord below uses the opposite pair, so each
					// side checks the MAC the other side wrote.
					if (isClient)
					{
						auth = tls.decryptRecord(additional);
					}
					else
					{
						auth = tls.decryptHandshakeRecord(additional);
					}
					System.arraycopy(auth, 0, tbe, length, tagLength);
					if (blockSize > 0)
					{
						// set pad bytes in buffer (after auth bytes)
						for (int i1 = tbe.length - padLength - 1; i1 < tbe.length; i1 ++)
						{
							tbe[i1] = (byte)padLength;
						}
					}
					byte[] ivBytes = null;
					if (explicitIv)
					{
						ivBytes = handshake.randomBytes(writeState.getBlockSize()); // new IV for each record
					}
					byte[] state = tls.encryptRecord(tbe, ivBytes);
					writeSequence ++; // increase counter
					if (explicitIv)
					{
						byte[] state2 = new byte[ivBytes.length + state.length];
						System.arraycopy(ivBytes, 0, state2, 0, ivBytes.length);
						System.arraycopy(state, 0, state2, ivBytes.length, state.length);
						enc = state2;
					}
					else
					{
						enc = state;
					}
				}
			}
			// write record header and fragment
			writeRawRecord(enc, fragmentType);
		}
	}

	/**
	 * Creates the record buffer and writes a record into the output stream.
	 *
	 * @param content          Encrypted content or plain text if no write_state available.
	 * @param fragmentType  Content type info for the record.
	 * @throws IOException  If the IO fails.
	 */
	private final void writeRawRecord (byte[] content, int fragmentType) throws IOException
	{
		byte[] buf = new byte[5];
		buf[0] = (byte)fragmentType;
		buf[1] = 3;
		buf[2] = (byte)recordVersion;
		// append fragment length
		int length = content.length;
		buf[3] = (byte)((length >> 8) & 0xff);
		buf[4] = (byte)(length & 0xff);

		byte[] handshake = new byte[buf.length + content.length];
		System.arraycopy(buf, 0, handshake, 0, buf.length);
		System.arraycopy(content, 0, handshake, buf.length, content.length);

		output.write(handshake);
	}

	/**
	 * Reads a record from the input stream.
	 *
	 * @param block  Return application data to the caller instead of queueing it.
	 * @return Application data, an empty array for other records, or null at end of input.
	 * @throws TlsException            If the exception occurs during decryption.
	 * @throws IOException             On IO errors.
	 * @throws TlsConnectionException  If a TLS alert must be sent in addition to throwing
	 *                                 the exception.
	 */
	public synchronized byte[] readRecord (boolean block) throws TlsException,
		IOException, TlsConnectionException
	{
		// Queued application data is handed out first, even after input has closed or the stream
		// has reached EOF.
		if (block && !pendingAppData.isEmpty())
		{
			return pendingAppData.removeFirst();
		}
		if (inputClosed)
		{
			return null;
		}
		// EOF before the first header byte is a clean end of input and returns null. EOF anywhere
		// later in the header throws instead.
		int fragmentType = inputStream.read();
		if (fragmentType < 0)
		{
			return null;
		}
		int tls = inputStream.read();
		int tlsLowerbyte = inputStream.read();
		if (tlsLowerbyte < 0)
		{
			throw new TlsException("EOF TLS len.");
		}
		if (tls != 3)
		{
			throw new TlsException("TLS record layer version " + tls + "." + tlsLowerbyte
				+ " not supported. Maybe the incoming message is not TLS encrypted?");
		}
		int hiByte = inputStream.read();
		int loByte = inputStream.read();
		if (loByte < 0)
		{
			throw new TlsException("EOF when reading length of fragment.");
		}
		// The two length bytes give up to 65535 fragment bytes, which are copied from the stream
		// with copyStreamLimited.
		int fragmentLength = (hiByte << 8) | loByte;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		StreamUtils.copyStreamLimited(inputStream, bout, fragmentLength);

		byte[] content = bout.toByteArray();
		byte[] nonce = null;
		
		if (readState != null)
		{
			// explicit IV must be used if TLS >= 1.1
			boolean explicitIv = 1 < recordVersion;
			if (readState.isAead())
			{
				// the AEAD cipher reads the nonce from the content itself
				nonce = null;
			}
			else if (explicitIv)
			{
				// exclude IV in content
				nonce = new byte[readState.getBlockSize()];
				if (content.length < nonce.length)
				{
					throw new TlsException("TLS fragment of " + content.length
						+ " bytes is shorter than the explicit IV.");
				}
				// remove explicit IV from ciphertext
				byte[] tmp = new byte[content.length - nonce.length];
				System.arraycopy(content, 0, nonce, 0, nonce.length);
				System.arraycopy(content, nonce.length, tmp, 0, tmp.length);
				content = tmp;
			}
				
			// In TLS 1.3 a change_cipher_spec record stays unencrypted even after keys are active.
			// Every other type, and every record before TLS 1.3, goes through decryptRecord, which
			// also gives back the real content type.
			if (!tls13Negotiated || fragmentType != 0x14)
			{
				RecordFragment rec = decryptRecord(content, nonce, (byte)fragmentType,
					(byte)tls, (byte)recordVersion);
				content = rec.getPayload();
				fragmentType = rec.getType();
			}
			else
			{
				// in TLS 1.3 a change_cipher_spec record is not decrypted
				if (content.length != 1 || content[0] != (byte)1)
				{
					// fatal unexpected_message alert
					writeRecord(TlsAlert.encodeAlert(10, 2), 0x15);
					throw new TlsException("Received a change_cipher_spec with content "
						+ HexUtil.toHex(content));
				}
				handshake.changeCipherSpec(tls13Negotiated);
			}
		}
		// handle different fragment types
		switch (fragmentType)
		{
			case 0x14: // change cipher spec
			{
				// In TLS 1.3 change_cipher_spec was already handled above and does not switch the
				// read state.
				if (!tls13Negotiated)
				{
					handshake.changeCipherSpec(tls13Negotiated);
					activatePendingReadState();
				}
				break;
			}
			case 0x15: // alert
			{
				// A return value of 0 from processAlert marks input as closed, so every later
				// readRecord returns null without touching the stream.
				if (0 == TlsAlert.processAlert(content))
				{
					// no more input expected
					inputClosed = true;
				}
				break;
			}
			case 0x16: // handshake
			{
				try
				{
					handshake.processHandshakeMessages(content, handshakeListener);
				}
				catch (TlsConnectionException ce)
				{
					// The streams are attached so whoever catches the exception can still send an
					// alert to the peer.
					ce.setInputStream(inputStream);
					ce.setOutputStream(output);
					throw ce;
				}
				break;
			}
			case 0x17:
			{
				// Application data is refused until clientHandshake or serverHandshake has set
				// handshakeComplete. That flag is set only after the handshake loop ends, so
				// application data received during the handshake throws.
				if (!handshakeComplete)
				{
					throw new TlsException("App data before handshake end.");
				}
				// A non-blocking read queues the data and returns an empty array. The next
				// blocking read returns the queued data in order before it reads the stream again.
				if (block)
				{
					return content;
				}
				else
				{
					pendingAppData.add(content);
					return new byte[] { } ;
				}
			}
			default:
			{
				throw new TlsException("TLS unknown content type: " + fragmentType);
			}
		}
		return new byte[] { };
	}

	/**
	 * Decrypts a record fragment and checks its authentication.
	 */
	private final RecordFragment decryptRecord (byte[] enc,
		byte[] nonce, byte contentType, byte tls, byte recordVersion)
		throws TlsException, IOException
	{
		RecordFragment rec = null;
		int oneByte = 1;
		if (readState.isAead())
		{
			if (tls13Negotiated)
			{
				byte[] content = ((Tls13AeadCipher)readState).decrypt(enc,
					readSequence, buildRecordHeader(enc.length));
				// remove zero padding and content type
				int i = content.length - 1;
				// Scans back from the end over zero padding to the inner content type. An empty
				// plaintext (i is -1) or an all-zero one reaches i < 1 and fails with
				// unexpected_message.
				while(i < 0 || content[i] == 0)
				{
					if (i < 1)
					{
						// fatal unexpected_message alert
						writeRecord(TlsAlert.encodeAlert(10, 2), 0x15);
						throw new TlsException("The decrypted TLSInnerPlaintext only contains zeros: "
							+ HexUtil.toHex(content));
					}
					i--;
				}
				contentType = content[i];
				byte[] plain = new byte[i];
				System.arraycopy(content, 0, plain, 0, i);
				rec = new RecordFragment(contentType, plain);
			}
			else
			{
				AeadCipher aes = (AeadCipher)readState;
				int explicitNonceLength = AeadCipher.getExplicitNonceLength();
				int tagLen = aes.getOverhead(); // tag length
				if (enc.length < explicitNonceLength + tagLen)
				{
					// fatal bad_record_mac alert
					writeRecord(TlsAlert.encodeAlert(20, 2), 0x15);
					throw new TlsException("TLS fragment of " + enc.length
						+ " bytes is too short for the AEAD nonce and tag.");
				}
				int plaintextLength = enc.length - explicitNonceLength - tagLen;
				byte[] explicitNonce = new byte[explicitNonceLength];
				System.arraycopy(enc, 0, explicitNonce, 0, explicitNonceLength);
				byte[] nonceAndCiphertext = new byte[enc.length - explicitNonceLength];
				System.arraycopy(enc, explicitNonceLength, nonceAndCiphertext, 0, nonceAndCiphertext.length);
				byte[] additional = new byte[13];
				buildAdditionalData(additional, readSequence, contentType, tls, recordVersion, plaintextLength);
				byte[] content = aes.decrypt(nonceAndCiphertext, explicitNonce, additional);
				rec = new RecordFragment(contentType, content);
			}
		}
		else // HMAC-Hash cipher 
		{
			AbstractTlsCipher tlsCipher = (AbstractTlsCipher)readState;
			byte[] content = tlsCipher.encryptHandshakeRecord(enc, nonce);
			int length = content.length;
			int tagLength = readState.getOverhead();
			// A block cipher needs at least the MAC plus the pad count byte. Anything shorter
			// fails as bad_record_mac before any indexing.
			if (length < tagLength + (readState.getBlockSize() > 0 ? 1 : 0))
			{
				// fatal bad_record_mac alert
				writeRecord(TlsAlert.encodeAlert(20, 2), 0x15);
				throw new TlsException("TLS fragment of " + length
					+ " bytes is too short for the MAC.");
			}
			int padLength = 0;
			int payloadLength = length - tagLength;
			if (readState.getBlockSize() > 0)
			{
				// get pad length
				padLength = content[length -1] & 0xff;
				payloadLength -= 1 + padLength;
			}
			// A pad count bigger than the record is clamped so the array copies below stay in
			// bounds. The MAC comparison then decides whether the record is accepted.
			if (payloadLength < 0)
			{
				Logger.logWarning("Received a TLS fragment with an obviously wrong pad count.");
				payloadLength = 0;
			}
			byte[] mac = new byte[tagLength];
			System.arraycopy(content, payloadLength, mac, 0, tagLength);
			byte[] clear = new byte[payloadLength];
			System.arraycopy(content, 0, clear, 0, payloadLength);
			byte[] additional = new byte[13 + payloadLength];
			buildAdditionalData(additional, readSequence, contentType, tls, recordVersion, payloadLength);
			System.arraycopy(clear, 0, additional, 13, payloadLength);
			rec = new RecordFragment(contentType, clear);
			byte[] mac2 = null;
			if (isClient)
			{
				mac2 = tlsCipher.decryptHandshakeRecord(additional);
			}
			else
			{
				mac2 = tlsCipher.decryptRecord(additional);
			}
			if (!Arrays.equals(mac, mac2))
			{
				// fatal bad_record_mac alert
				writeRecord(TlsAlert.encodeAlert(20, 2), 0x15);
				throw new TlsException("found bad record mac");
			}
			// The pad bytes are checked only after the MAC matches. Each of the padLength bytes in
			// front of the final pad count byte must equal padLength.
			for (int i = 1; i <= padLength; i ++)
			{
				int index = length - i - oneByte;
				if (index < 0 || (content[index] & 0xff) != padLength)
				{
					// fatal bad_record_mac alert
					writeRecord(TlsAlert.encodeAlert(20, 2), 0x15);
					throw new TlsException("wrong BlockCipher padding");
				}
			}
		}
		// The read sequence number advances only after a record has been decrypted and verified. A
		// failed record throws and leaves it unchanged.
		readSequence ++;
		return rec;
	}

	/**
	 * Fills the 13-byte header used as AEAD additional data, or as the start of the MAC input:
	 * 8-byte big-endian sequence number, content type, two version bytes, two-byte length. For
	 * example, sequence 1 gives bytes 0 to 6 as zero and byte 7 as 1.
	 */
	private static void buildAdditionalData (byte[] additional, long sequence, byte type,
		byte tls, byte recordVersion, int contentLength)
	{
		additional[0] = (byte)((sequence >> 56) & 0xff);
		additional[1] = (byte)((sequence >> 48) & 0xff);
		additional[2] = (byte)((sequence >> 40) & 0xff);
		additional[3] = (byte)((sequence >> 32) & 0xff);
		additional[4] = (byte)((sequence >> 24) & 0xff);
		additional[5] = (byte)((sequence >> 16) & 0xff);
		additional[6] = (byte)((sequence >> 8) & 0xff);
		additional[7] = (byte)(sequence & 0xff);
		additional[8] = type;
		additional[9] = tls;
		additional[10] = recordVersion;
		// plaintext length
		int i = contentLength;
		int j = (i >> 8) & 0xff;
		additional[11] = (byte)j;
		j = i & 0xff;
		additional[12] = (byte)j;
	}

	/**
	 * TLS 1.3 protected records always carry type 0x17 and version 3.3 in their header, whatever
	 * was negotiated. That is why the header can be built from the length alone.
	 */
	private static byte[] buildRecordHeader (int encryptedFragmentLength)
	{
		// TLS 1.3 record header uses version 3.3
		byte[] header = new byte[5];
		header[0] = 0x17; // type
		header[1] = 0x03; // major version
		header[2] = 0x03; // minor version
		header[3] = (byte)((encryptedFragmentLength >> 8) & 0xff);
		header[4] = (byte)(encryptedFragmentLength & 0xff);
		return header;
	}

	/**
	 * Registers the certificate chain of this session.
	 *
	 * @param chain  X509 v3 certificate chain.
	 */
	public void setCertificateChain (X509Cert[] chain)
	{
		certificateChain = chain;
	}

	/**
	 * Returns the registered certificates that were received or sent during the handshake.
	 *
	 * @return Entire X509 v3 certificate chain.
	 */
	public X509Cert[] getCertificateChain ()
	{
		return certificateChain;
	}

	/**
	 * Version that is used to communicate with this client or server for this TLS session.
	 *
	 * @param version    TLS record version
	 * @param tls13Used  Indicates if TLS 1.3 is used for this session.
	 */
	public void setVersion (int version, boolean tls13Used)
	{
		this.recordVersion = version;
		this.tls13Negotiated = tls13Used;
	}

	/**
	 * The TLS version for the record layer.
	 *
	 * @return Minor version number (3 for TLS 1.2).
	 */
	public int getRecordVersion()
	{
		return recordVersion;
	}

	/**
	 * Indicates that version 1.3 is allowed.
	 *
	 * @return True if TLS 1.3 was allowed by the caller to be used.
	 */
	protected boolean isMaxTls13Enabled()
	{
		return maxTls13;
	}

	/**
	 * Required version 1.3?
	 *
	 * @return TLS 1.3 switch.
	 */
	protected boolean isMinTls13Enabled()
	{
		return minTls13;
	}

	/**
	 * Indicates if this session was or will be negotiated to use TLS 1.3.
	 *
	 * @return True if TLS 1.3.
	 */
	public boolean isTls13Negotiated()
	{
		return tls13Negotiated;
	}

	/**
	 * The negotiated TLS version.
	 *
	 * @param negotiatedVersion Version number.
	 */
	public void setNegotiatedVersion (int negotiatedVersion)
	{
		this.negotiatedVersion = negotiatedVersion;
	}

	/**
	 * Returns the negotiated TLS version.
	 *
	 * @return negotiated version or -1 if not set.
	 */
	public int getNegotiatedVersion()
	{
		return negotiatedVersion;
	}

	/**
	 * Returns the minimum requested TLS version.
	 *
	 * @return Values [0..3] for SSL 3.0 and TLS 1.0 to TLS 1.2.
	 */
	public int getMinVersion()
	{
		return minVersion;
	}

	/**
	 * Returns the maximum supported TLS version.
	 *
	 * @return Values [0..3] for SSL 3.0 and TLS 1.0 to TLS 1.2.
	 */
	public int getMaxVersion()
	{
		return maxVersion;
	}

	/**
	 * Registers an optional handshake listener.
	 *
	 * @param handshakeListener Methods fired by handshake operations.
	 */
	public void setHandshakeListener (HandshakeListener handshakeListener)
	{
		this.handshakeListener = handshakeListener;
	}

	/**
	 * @param peerHost  Address of the client or server.
	 */
	public void setRemoteAddress (TCPHostPort peerHost)
	{
		remoteAddress = peerHost;
	}

	/**
	 * The transport-layer client IP.
	 *
	 * @return IPv4 or IPv6 address.
	 */
	public TCPHostPort getRemoteAddress()
	{
		return remoteAddress;
	}

	/**
	 * @param peerHost  Hostname from client or server.
	 */
	public void setPeerHost (String peerHost)
	{
		this.peerHost = peerHost;
	}

	/**
	 * Hostname if provided by TLS extension.
	 *
	 * @return A name or null.
	 */
	public String getPeerHost()
	{
		return peerHost;
	}

	public void closeOutput() throws TlsException, IOException
	{
		// close_notify is sent only once. outputShutdown is set after that write, because
		// writeRecord refuses to send anything once the flag is set.
		if (!outputShutdown)
		{
			// close_notify warning alert
			writeRecord(TlsAlert.encodeAlert(0, 1), 0x15);
		}
		outputShutdown = true;
	}

	/**
	 * Checks if a close notifier alert has been received or send.
	 *
	 * @return True the TLS connection was closed from either side properly.
	 */
	public boolean isClosed()
	{
		return inputClosed && outputShutdown;
	}
	
	public static String describeVersion (int version, boolean tls13Negotiated)
	{
		if (version < 0 || version > 3)
		{
			return "invalid TLS version " + version;
		}
		// The TLS 1.3 flag overrides the version number. Otherwise 0 is SSL 3.0 and n is TLS
		// 1.(n-1).
		return (tls13Negotiated)? "TLS 1.3"
			: ((version == 0)? "SSL 3.0" : ("TLS 1." + (version - 1)));
	}
}
