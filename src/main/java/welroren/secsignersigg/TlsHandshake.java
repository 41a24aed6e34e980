/*
 * Runs the TLS handshake for either role. The constructor taking a TlsClientSessionCache builds a
 * client that starts at HANDSHAKE_START; the one taking a TlsSessionCache builds a server that
 * starts at SERVER_START, and later methods treat a non-null sessionCache as meaning "server
 * side". Incoming bytes go through processHandshakeMessages, which splits them into messages,
 * appends them to the handshakeMessages transcript, parses them and dispatches on the int state;
 * each branch moves the state on and calls the send, verify and key-derivation helpers, which
 * write their own messages to the transcript and the TlsRecordStream. Up to TLS 1.2, keys come
 * from tls12Prf in deriveKeys; TLS 1.3 chains computeEarlySecret, deriveHandshakeSecrets,
 * deriveApplicationSecrets and activateTls13Keys over HKDF. A client must call sendClientHello
 * first, and changeCipherSpec must be called when a ChangeCipherSpec arrives so the state reaches
 * the branches that accept Finished.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.KeyAgreement;

/**
 * Implements the TLS handshake protocol for the client and the server side.
 */
class TlsHandshake {

	/**
	 * Eight-byte marker that the server writes into, and the client compares against, the last
	 * eight bytes of the server random. It is used when a TLS 1.3-capable peer ends up below TLS
	 * 1.3. It differs from downgradeTls11Marker only in its final byte, 1 here and 0 there; the
	 * client treats it as a downgrade only when the chosen version is 3.
	 */
	private byte[] downgradeTls12Marker =
			new byte[] { 68, 79, 87, 78, 71, 82, 68, 1 };

	/**
	 * Second downgrade marker. The server writes it over the first one when the version is 2 or
	 * lower. The client rejects it at any version below TLS 1.3 whenever it offered TLS 1.3
	 * itself.
	 */
	private byte[] downgradeTls11Marker =
			new byte[] { 68, 79, 87, 78, 71, 82, 68, 0 };

	/**
	 * Instance-wide HMAC used by pSha1 for the TLS 1.0/1.1 PRF; hmacExpand calls it repeatedly
	 * with the secret as key. It is paired with hmacMd5 so both halves of the secret are expanded
	 * to the same length and XORed.
	 */
	private Hmac hmacSha1 = new Hmac(new DigestCalculator());

	/**
	 * HMAC for the P_MD5 half of the TLS 1.0/1.1 PRF, driven by pMd5 on the first half of the
	 * secret.
	 */
	private Hmac hmacMd5 = new Hmac(new MD5Digest());

	/**
	 * Source of every random value made here: client and server randoms, session IDs, the fallback
	 * premaster secret, ticket identities and the ticket age offset.
	 */
	private SecureRandomSource secureRandom;

	/**
	 * On the client this is the ClientHello we sent; on the server it is the one received.
	 * deriveKeys, sendServerKeyExchange and verifyServerKeyExchange read its random, and
	 * prepareEphemeralKeys reads its curve flags, so it must be set before any of them run.
	 */
	private ClientHelloMessage clientHello;

	/**
	 * Random from the ServerHello. deriveKeys puts it second in the master-secret seed and first
	 * in the key-expansion seed.
	 */
	private byte[] serverRandom;

	/**
	 * The client's own ephemeral EC keys, generated in sendClientHello only for TLS 1.3. The
	 * ServerHello branch multiplies the server's key share with whichever matches the curve the
	 * server picked.
	 */
	private EcPrivateKey ecdhP256Key, ecdhP384Key;

	/**
	 * The client's XDH pair for TLS 1.3. It stays null when XDH key generation fails, and a server
	 * XDH share then ends the handshake with an error.
	 */
	private KeyPair x25519KeyPair;

	/**
	 * The server's ephemeral EC points. For TLS 1.3 they come from the ServerHello key share; for
	 * earlier versions they are set in verifyServerKeyExchange, and only after its signature check
	 * passes.
	 */
	private EcParameters serverEcPublicKey256, serverEcPublicKey384;

	/**
	 * The server's XDH public key in little-endian wire order. Wherever it is turned into a key
	 * spec, a length of 32 selects X25519 and any other length selects X448.
	 */
	private byte[] serverXdhKey;

	/**
	 * The server's own ephemeral EC key pairs from prepareEphemeralKeys. processHandshakeMessages
	 * also takes the parser curve from them, so a client key exchange point can be decoded on that
	 * curve.
	 */
	private EcPrivateKey serverEcdhP256, serverEcdhP384;

	/**
	 * The server's own XDH pair, created in prepareEphemeralKeys only on the TLS 1.3 path.
	 */
	private KeyPair serverXdhKeyPair;

	/**
	 * Pre-1.3 premaster secret, from RSA decryption or ECDH on the server and from
	 * sendClientKeyExchange on the client. deriveKeys(true) turns it into the master secret.
	 */
	private byte[] preMasterSecret;

	/**
	 * Pre-1.3: the 48-byte master secret, derived or restored from a cached session. TLS 1.3: the
	 * HKDF master secret from deriveHandshakeSecrets, which deriveApplicationSecrets and
	 * resumptionMasterSecret read. The same field serves both versions.
	 */
	private byte[] masterSecret;

	/**
	 * Set by each computeEarlySecret call. On the server it is read right afterwards to check the
	 * PSK binder of an offered ticket, so it must be computed from that ticket's secret first.
	 */
	private byte[] resumptionBinderKey;

	/**
	 * TLS 1.3 client handshake traffic secret. It yields the client handshake keys and the
	 * client's Finished key.
	 */
	private byte[] clientHandshakeTrafficSecret;

	/**
	 * TLS 1.3 server handshake traffic secret, the server-side counterpart used for handshake keys
	 * and the server's Finished key.
	 */
	private byte[] serverHandshakeTrafficSecret;

	/**
	 * TLS 1.3 client application traffic secret; activateTls13Keys reads it when applicationKeys
	 * is true.
	 */
	private byte[] clientAppTrafficSecret;

	/**
	 * TLS 1.3 server application traffic secret, read alongside the client one for the application
	 * keys.
	 */
	private byte[] serverAppTrafficSecret;

	/**
	 * Context taken from a TLS 1.3 CertificateRequest. When non-null after the server's Finished,
	 * the client must send its Certificate, echoing this context, before its own Finished.
	 */
	private byte[] certificateRequestContext;

	/**
	 * Client: the ID the server echoed, also stored after a renegotiation. Server: a fresh 32-byte
	 * ID, the resumed ID, or for TLS 1.3 the client's legacy ID echoed back (or an empty array).
	 */
	private byte[] sessionId;

	/**
	 * The ID the client put in its ClientHello: 32 random bytes, or a cached ID when resuming a
	 * pre-1.3 session. A TLS 1.3 ServerHello must echo it exactly; an echo below 1.3 means the
	 * server resumed.
	 */
	private byte[] legacySessionId;

	/**
	 * Counter whose value, turned into bytes, is each NewSessionTicket nonce. It is incremented
	 * per ticket, so six tickets sent after one handshake carry the nonces made from 0 to 5.
	 */
	private long ticketNonce;

	/**
	 * Running transcript of raw handshake messages, each with its 4-byte header. Every Finished
	 * value, CertificateVerify hash, binder and TLS 1.3 secret is computed from a toByteArray
	 * snapshot, so appending a message too early or too late changes those values.
	 */
	private ByteArrayOutputStream handshakeMessages;

	/**
	 * The certificates the peer sent during the handshake. The first one holds the peer's public
	 * key.
	 */
	private X509Cert[] peerCertificates, resumeCertificates;

	/**
	 * Record layer used for all writes, for the negotiated and record versions, and for installing
	 * pending and active cipher states.
	 */
	private TlsRecordStream connection;

	/**
	 * Client-only session store; it is null on the server. A restart from a HelloRequest writes
	 * the new session into it.
	 */
	private TlsClientSessionCache tlsParams;

	/**
	 * Client credentials offered when the server asks for a certificate; null when the client has
	 * none.
	 */
	private Authentication clientCredentials;

	/**
	 * clientAuthAllowed lets the client present clientCredentials. resumed records that the
	 * current handshake reuses an earlier session, which changes which messages are sent and which
	 * ChangeCipherSpec state is accepted.
	 */
	private boolean clientAuthAllowed, resumed;

	/**
	 * Server-only cache for sessions, tickets, ALPN and credentials. Its non-null value marks the
	 * server role in sendFinished, computeFinishedVerifyData, deriveKeys and activateTls13Keys.
	 */
	private TlsSessionCache sessionCache;

	/**
	 * Server credentials chosen by server name in loadServerCredentials. They sign
	 * ServerKeyExchange and CertificateVerify and decrypt an RSA premaster secret, so they must be
	 * loaded before any of those calls.
	 */
	private TlsTicketDecryptor serverCredentials;

	/**
	 * state holds one of the constants below; cipherSuite is the numeric suite ID, which picks the
	 * cipher classes in deriveKeys and selectTls13Cipher.
	 */
	private int state, cipherSuite;

	/**
	 * Passed as tlsTicketRequest into sendServerHello, where it decides whether a
	 * CertificateRequest is sent.
	 */
	private boolean ticketsEnabled;

	/**
	 * Becomes true once a CertificateVerify is sent, and on a full TLS 1.3 server handshake. The
	 * restart path passes it to putSession.
	 */
	private boolean finishedSent;

	/**
	 * Client states, HANDSHAKE_START (0) to CLIENT_HANDSHAKE_DONE, followed by the first server
	 * states. HANDSHAKE_START equals the int default, which is why the client constructor needs no
	 * explicit assignment.
	 */
	private static final int HANDSHAKE_START = 0, CLIENT_HELLO_SENT = 1, SERVER_HELLO_RECEIVED = 2,
			SERVER_CERTIFICATE_RECEIVED = 3, SERVER_KEY_EXCHANGE_RECEIVED = 4, CERTIFICATE_REQUEST_RECEIVED = 5,
			CLIENT_FINISHED_SENT = 6, SERVER_CHANGE_CIPHER_SPEC_RECEIVED = 7, CLIENT_HANDSHAKE_DONE = 8,
			SERVER_START = 9, SERVER_HELLO_SENT = 10, SERVER_HELLO_DONE_SENT = 11;

	/**
	 * The remaining server states, plus the TLS 1.3 client states ENCRYPTED_EXTENSIONS_RECEIVED
	 * and SERVER_CERTIFICATE_VERIFIED.
	 */
	private static final int CLIENT_CERTIFICATE_RECEIVED = 12, CLIENT_KEY_EXCHANGE_RECEIVED = 13,
			CLIENT_CERTIFICATE_KEY_EXCHANGE_RECEIVED = 14, CLIENT_CHANGE_CIPHER_SPEC_RECEIVED = 15,
			SERVER_HANDSHAKE_DONE = 16, HELLO_RETRY_REQUEST_SENT = 17, ENCRYPTED_EXTENSIONS_RECEIVED = 18,
			SERVER_CERTIFICATE_VERIFIED = 19, CLIENT_CERTIFICATE_VERIFIED = 20;

	/**
	 * Client constructor. The random source and credentials come from the client session cache.
	 * state keeps its default HANDSHAKE_START because resetState does not touch it, and
	 * sessionCache stays null, which marks the client role.
	 */
	public TlsHandshake(TlsRecordStream params, TlsClientSessionCache cipherParams, boolean clientAuthAlways) {
		this.connection = params;
		this.secureRandom = cipherParams.getContext();
		clientCredentials = cipherParams.getHandler();
		clientAuthAllowed = clientAuthAlways;
		tlsParams = cipherParams;
		resetState();
	}

	/**
	 * Server constructor. Setting sessionCache selects server behaviour everywhere, and the state
	 * is moved to SERVER_START after resetState so the first ClientHello is accepted.
	 */
	public TlsHandshake(TlsRecordStream params, SecureRandomSource random, TlsSessionCache cache) {
		connection = params;
		secureRandom = random;
		sessionCache = cache;
		resetState();
		state = SERVER_START;
	}

	/**
	 * Reset everything since a new connection handshake may be made.
	 */
	private final void resetState() {
		// A fresh transcript is required because every derived value hashes it from the start.
		// resetState leaves state, the role fields, credentials and the TLS 1.3 traffic secrets as
		// they are, so callers set state themselves.
		handshakeMessages = new ByteArrayOutputStream();
		resumed = false;
		peerCertificates = null;
		clientHello = null;
		serverRandom = null;
		preMasterSecret = null;
		masterSecret = null;
		sessionId = null;
		legacySessionId = null;
		resumeCertificates = null;
		finishedSent = false;
		cipherSuite = 0;
		ecdhP256Key = null;
		ecdhP384Key = null;
		x25519KeyPair = null;
		serverEcPublicKey256 = null;
		serverEcPublicKey384 = null;
		serverXdhKey = null;
		serverEcdhP256 = null;
		serverEcdhP384 = null;
		serverXdhKeyPair = null;
		ticketNonce = 0L;
		certificateRequestContext = null;
	}

	/**
	 * Processes the received handshake messages of all TLS protocol versions. All messages except
	 * ClientHello, CertificateVerify and Finished are added to the handshake hash here; those three
	 * are added by their handlers.
	 */
	public synchronized void processHandshakeMessages(byte[] data, HandshakeListener mitmListener)
			throws TlsException, IOException, TlsConnectionException {

		// offset moves past one message per iteration, header included. Each message starts with a
		// 1-byte type and a 3-byte big-endian body length.
		for (int offset = 0; offset < data.length;) {
			int msgType = data[offset] & 0xff;

			/*
			 * HelloRequest: restart the handshake if the former one is finished, else ignore it.
			 */
			if (msgType == 0) {
				// A HelloRequest under TLS 1.3 is answered with a fatal alert (record type 21)
				// before the exception is thrown.
				if (this.connection.isTls13Negotiated()) {
					this.connection.writeRecord(TlsAlert.encodeAlert(10, 2), 21);
					throw new TlsException("Received a hello request which does not exist in TLS 1.3.");
				}

				// A restart is honoured only by a client whose handshake is complete; in any other
				// state it is just logged.
				if (this.state == CLIENT_HANDSHAKE_DONE) {
					Logger.logVerbose("TLS server requested handshake restart");

					/*
					 * Try to resume the old session only if no client auth can take place.
					 */
					this.state = HANDSHAKE_START;
					// The old ID must be read before resetState clears sessionId. It is kept only
					// when client authentication cannot happen, so a server that may request a
					// certificate gets a full handshake.
					byte[] restartSessionId = null;
					if (null == clientCredentials || !clientAuthAllowed) {
						restartSessionId = sessionId;
					}
					resetState();
					// clientHandshake returns the ID of the new session, which is then stored in
					// the client cache under the peer address with the current state, chain and
					// finishedSent flag.
					this.sessionId = this.connection.clientHandshake(restartSessionId,
							this.connection.getConnectionState(), this.connection.getCertificateChain(), null);

					this.tlsParams.putSession(this.sessionId, this.connection
							.getRemoteAddress(), this.connection.getConnectionState(), this.connection
							.getCertificateChain(), this.finishedSent);

				} else {
					Logger.logWarning("Ignored: TLS server requested handshake restart");
				}
				// Returning here drops any messages after the HelloRequest in the same buffer.
				return;
			}

			/*
			 * More than one TLS handshake protocol message could be in the buffered data.
			 */
			int restBytes = data.length - offset;
			// Example: the length bytes 00 01 2C give 300, so the message takes 304 bytes of the
			// buffer.
			int msgLength = ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8)
					| (data[offset + 3] & 0xff);
			if (restBytes < msgLength + 4)
				throw new TlsException("TLS fragment too short " + restBytes + " < " + msgLength);

			// From here on msgLength includes the 4-byte header, so it covers the whole message.
			msgLength += 4;

			/*
			 * ClientHello, CertificateVerify and Finished messages are added to the handshake hash
			 * by their handlers.
			 */
			if (msgType != 1 && msgType != 15 && msgType != 20) {
				handshakeMessages.write(data, offset, msgLength);
			}

			// msgData is the body alone, which the parser needs. msgBytes is the full message that
			// handlers append to the transcript after checking it.
			byte[] msgData = new byte[msgLength - 4];
			System.arraycopy(data, offset + 4, msgData, 0, msgData.length);

			byte[] msgBytes = new byte[msgLength];
			System.arraycopy(data, offset, msgBytes, 0, msgLength);

			/*
			 * Parse the handshake message with an EC context if available
			 */
			HandshakeMessage msg;
			try {
				EcCurve curve;
				// Only a server that has generated an ephemeral EC key has a curve here; a client
				// passes null.
				if (serverEcdhP256 != null)
					curve = serverEcdhP256.getPublicKey().getCurve();
				else if (serverEcdhP384 != null)
					curve = serverEcdhP384.getPublicKey().getCurve();
				else
					curve = null;

				// The third argument is true when the record version is above 2; the fourth tells
				// the parser whether TLS 1.3 rules apply.
				msg = HandshakeMessage.parseMessage(msgType, msgData, 2 < this.connection.getRecordVersion(),
						this.connection.isTls13Negotiated(), curve);
			} catch (Exception e) {
				Logger.logError("Could not parse TLS handshake message: " + e.getMessage());
				Logger.logTrace("Unparseable TLS handshake message: " + HexUtil.toHex(msgData));
				Logger.logException(e);
				// A parse failure sends a fatal alert, then rethrows the original exception.
				this.connection.writeRecord(TlsAlert.encodeAlert(10, 2), 21);
				throw e;
			}

			offset += msgLength;

			// Each state branch sets this flag only for a message type it accepts. Any other type
			// reaches the exception after the switch.
			boolean nextMessage = false;

			switch (state) {

				/*
				 * Client: ServerHello
				 */
				case CLIENT_HELLO_SENT:
					// The client accepts only a ServerHello in this state.
					if (msgType == 2) {
						nextMessage = true;
						state = SERVER_HELLO_RECEIVED;
						ServerHello serverHello = (ServerHello) msg;
						// This client sends a single ClientHello, so a HelloRetryRequest cannot be
						// answered and ends the handshake.
						if (serverHello.isHelloRetryRequest()) {
							this.connection.writeRecord(TlsAlert.encodeAlert(40, 2), 21);
							throw new TlsException("The TLS server has sent a HelloRetryRequest which is not supported by this client.");
						}

						// An empty renegotiation extension is accepted; one with verify data is
						// rejected because renegotiation is not done here.
						byte[] renegotiationInfo = serverHello.getRenegotiationInfo();
						boolean containsReNeg = false;
						if (renegotiationInfo != null) {
							containsReNeg = true;
							if (renegotiationInfo.length > 0) {
								this.connection.writeRecord(TlsAlert.encodeAlert(40, 2), 21);
								throw new TlsException("Server sent the secure TLS renegotiation extension with non empty verify_data. But renegotiation is not supported by this client.");
							}
						}

						// The server's version is recorded first, then capped by the client
						// maximum. Example: server 3 and client maximum 2 give version 2.
						int serverVersion = serverHello.getProtocolVersion();
						this.connection.setNegotiatedVersion(serverVersion);
						int clientMaxVersion = this.connection.getMaxVersion();
						int version = Math.min(serverVersion, clientMaxVersion);
						boolean isTls13Enabled = this.connection.isMaxTls13Enabled();
						boolean useTls13 = isTls13Enabled && serverHello.isTls13();
						boolean tls13Only = this.connection.isMinTls13Enabled();
						Logger.logTrace("TLS server suggests "
								+ TlsRecordStream.describeVersion(serverVersion, serverHello.isTls13())
								+ ". This client supports "
								+ TlsRecordStream.describeVersion(clientMaxVersion, isTls13Enabled)
								+ ". Will use " + TlsRecordStream.describeVersion(version, useTls13) + ".");

						// Versions below 1 are refused outright.
						if (version < 1) {
							this.connection.writeRecord(TlsAlert.encodeAlert(71, 2), 21);
							throw new TlsException("Server chose SSL 3.0 which is not supported any longer due to its POODLE vulnerability.");
						}

						// The version must reach the configured minimum, and when TLS 1.3 is the
						// minimum the server must also have chosen TLS 1.3.
						if (version >= this.connection.getMinVersion() && !(tls13Only & !useTls13)) {
							this.connection.setVersion(version, useTls13);
							this.serverRandom = serverHello.getServerRandom();

							/*
							 * TLS downgrade attack protection.
							 */
							byte[] downgradeMarker = new byte[8];
							// The last eight bytes of the 32-byte server random, offsets 24 to 31,
							// carry any downgrade marker.
							System.arraycopy(this.serverRandom, 24, downgradeMarker, 0, 8);
							// Checked only when this client offered TLS 1.3 and the server did not
							// pick it. The first marker counts only at version 3; the second
							// counts at any version.
							if (isTls13Enabled && !useTls13
									&& (version == 3 && Arrays.equals(downgradeMarker, this.downgradeTls12Marker)
											|| Arrays.equals(downgradeMarker, this.downgradeTls11Marker))) {
								this.connection.writeRecord(TlsAlert.encodeAlert(47, 2), 21);
								throw new TlsException("The TLS 1.3 server did not negotiate TLS 1.3. Server hello random: "
										+ HexUtil.toHex(this.serverRandom));
							}

							this.sessionId = serverHello.getSessionId();
							// Suites tied to this flag are allowed only above version 2 without
							// TLS 1.3.
							boolean useRecordsSha256 = !useTls13 && version > 2;
							this.cipherSuite = serverHello.getCipherSuite();
							int suite = this.cipherSuite;
							// Allowed suites depend on the mode. 47, 49171 and 49172 are accepted
							// at any version below TLS 1.3; 49191, 49195, 49196, 49199 and 49200
							// need version above 2 without TLS 1.3; 4865 and 4866 need TLS 1.3.
							// Anything else reaches the illegal-suite alert.
							if (!useTls13 && suite == 47 || !useTls13 && suite == 49171 || !useTls13 && suite == 49172
									|| useRecordsSha256 && suite == 49191 || useRecordsSha256 && suite == 49199
									|| useRecordsSha256 && suite == 49200 || useRecordsSha256 && suite == 49195
									|| useRecordsSha256 && suite == 49196 || useTls13 && suite == 4865
									|| useTls13 && suite == 4866) {

								if (useTls13) {
									// Under TLS 1.3 the server must echo the client's random
									// legacy session ID unchanged.
									if (!Arrays.equals(this.sessionId, this.legacySessionId)) {
										this.connection.writeRecord(TlsAlert.encodeAlert(47, 2), 21);
										throw new TlsException("The server did not echo our random legacy_session_id_echo "
												+ HexUtil.toHex(this.sessionId) + " but "
												+ HexUtil.toHex(this.legacySessionId));
									}
								} else if (null != this.legacySessionId
										&& Arrays.equals(this.sessionId, this.legacySessionId)) {
									Logger.logTrace("Resuming old TLS session.");
									this.resumed = true;
									this.connection.setCertificateChain(this.resumeCertificates);
									deriveKeys(false);
								}

								// The shared secret comes from the first share present in this
								// order: XDH, then secp256r1, then secp384r1.
								if (useTls13) {
									this.serverEcPublicKey256 = serverHello.getP256Params();
									this.serverEcPublicKey384 = serverHello.getP384Params();
									this.serverXdhKey = serverHello.getKeyShare();
									try {
										byte[] sharedSecret;
										if (null != this.serverXdhKey) {
											if (null == this.x25519KeyPair) {
												throw new TlsException("The server has sent an ephemeral X25519 or X448 public key but we did not generate a private key for this curve.");
											}
											KeyFactory xdhKeyf = KeyFactory.getInstance("XDH");

											/*
											 * The wire format is little endian.
											 */
											BigInteger xdhPubKey = new BigInteger(1, ArrayUtils
													.reverseBytes(this.serverXdhKey));
											KeySpec xdhPublicSpec;
											try {
												// NamedParameterSpec and XECPublicKeySpec are
												// reached through reflection. Any failure while
												// building the key spec is logged and rethrown as a
												// TlsException.
												Class<?> namedParamSpecClazz = Class
														.forName("java.security.spec.NamedParameterSpec");
												if (null == namedParamSpecClazz) {
													throw new TlsException("Class NamedParameterSpec required for X25519 or X448 as TLS client not found.");
												}
												Constructor<?> namedParamSpecConstr = namedParamSpecClazz
														.getConstructor(String.class);
												if (null == namedParamSpecConstr) {
													throw new TlsException("Constructor for NamedParameterSpec required for X25519 or X448 as TLS client not found.");
												}
												Object namedParamSpecInstance = namedParamSpecConstr
														.newInstance(this.serverXdhKey.length == 32 ? "X25519" : "X448");
												Class xecPubKeySpecClazz = Class
														.forName("java.security.spec.XECPublicKeySpec");
												if (null == xecPubKeySpecClazz) {
													throw new TlsException("Class XECPublicKeySpec required for X25519 or X448 as TLS client not found.");
												}
												Constructor<?> xecPubKeySpecConstr = xecPubKeySpecClazz
														.getConstructor(AlgorithmParameterSpec.class, BigInteger.class);
												if (null == xecPubKeySpecConstr) {
													throw new TlsException("Constructor for XECPublicKeySpec required for X25519 or X448 as TLS client not found.");
												}
												xdhPublicSpec = (KeySpec) xecPubKeySpecConstr
														.newInstance(namedParamSpecInstance, xdhPubKey);
											} catch (Exception e1) {
												Logger.logException(e1);
												throw new TlsException("X25519 or X448 only available with JDK 11 or higher: "
														+ e1.getMessage());
											}
											PublicKey xdhServerKey = xdhKeyf.generatePublic(xdhPublicSpec);
											KeyAgreement xdhKeyAgreement = KeyAgreement.getInstance("XDH");
											xdhKeyAgreement.init(this.x25519KeyPair.getPrivate());
											xdhKeyAgreement.doPhase(xdhServerKey, true);
											sharedSecret = xdhKeyAgreement.generateSecret();

										} else if (null != this.serverEcPublicKey256) {
											if (null == this.ecdhP256Key) {
												throw new TlsException("The server has sent an ephemeral secp256r1 public key but we did not generate a private key for this curve.");
											}
											// The x coordinate of the private scalar times the
											// server point is the TLS 1.3 shared secret.
											sharedSecret = this.serverEcPublicKey256.getCurve().multiplyPoint(
													this.ecdhP256Key.getPrivateValue(), this.serverEcPublicKey256)
													.getXBytes();

										} else {
											if (null == this.serverEcPublicKey384) {
												throw new TlsException("The server has not sent any ephemeral public key.");
											}
											if (null == this.ecdhP384Key) {
												throw new TlsException("The server has sent an ephemeral secp384r1 public key but we did not generate a private key for this curve.");
											}
											sharedSecret = this.serverEcPublicKey384.getCurve().multiplyPoint(
													this.ecdhP384Key.getPrivateValue(), this.serverEcPublicKey384)
													.getXBytes();
										}

										/*
										 * Switch to the handshake traffic keys.
										 */
										activateTls13Keys(deriveHandshakeSecrets(computeEarlySecret(null, sharedSecret)),
												false, true);
									} catch (Exception e1) {
										// Every key agreement failure, including the missing-key
										// cases above, ends in a fatal alert and a wrapped
										// TlsException.
										Logger.logException(e1);
										this.connection.writeRecord(TlsAlert.encodeAlert(40, 2), 21);
										throw new TlsException("TLS 1.3 ECDH key agreement on client side failed: "
												+ e1.getMessage());
									}
								}
								// This break leaves the switch with nextMessage true; the two
								// throws below run only when the suite or the version check
								// failed.
								break;
							}
							this.connection.writeRecord(TlsAlert.encodeAlert(40, 2), 21);
							throw new TlsException("server chose illegal cipher suite "
									+ Integer.toHexString(this.cipherSuite));
						}
						this.connection.writeRecord(TlsAlert.encodeAlert(71, 2), 21);
						throw new TlsException("Cannot establish a TLS connection to the server since it only supports "
								+ TlsRecordStream.describeVersion(serverVersion, serverHello.isTls13())
								+ " whereas the configured minimum to accept is "
								+ TlsRecordStream.describeVersion(this.connection.getMinVersion(), tls13Only) + ".");
					}
					break;

				/*
				 * Client: server certificate (TLS 1.2) or encrypted extensions (TLS 1.3)
				 */
				case SERVER_HELLO_RECEIVED:
					// A pre-1.3 server continues with its Certificate; a TLS 1.3 server continues
					// with EncryptedExtensions. A resumed pre-1.3 session leaves this state
					// through changeCipherSpec instead.
					if (!this.connection.isTls13Negotiated() && msgType == 11) {
						nextMessage = true;
						state = SERVER_CERTIFICATE_RECEIVED;
						this.peerCertificates = ((CertificateMessage) msg).getCertificates();
						break;
					}
					if (this.connection.isTls13Negotiated() && msgType == 8) {
						nextMessage = true;
						state = ENCRYPTED_EXTENSIONS_RECEIVED;
					}
					break;

				// This state is shared by both versions: pre-1.3 messages follow the server
				// Certificate, while under TLS 1.3 the server's CertificateVerify is expected.
				case SERVER_CERTIFICATE_RECEIVED:
					if (!this.connection.isTls13Negotiated() && msgType == 12) {
						nextMessage = true;
						state = SERVER_KEY_EXCHANGE_RECEIVED;
						// The signature is checked before the server's ephemeral keys are stored,
						// because verifyServerKeyExchange copies them only when it succeeds.
						verifyServerKeyExchange((ServerKeyExchange) msg);
						break;
					}
					if (!this.connection.isTls13Negotiated() && msgType == 13) {
						nextMessage = true;
						state = CERTIFICATE_REQUEST_RECEIVED;
						break;
					}
					// Type 14 ends the server's flight. The order matters: key exchange creates
					// the premaster secret, deriveKeys sets the pending cipher that sendFinished
					// reads its digest from, and ChangeCipherSpec comes before Finished.
					if (!this.connection.isTls13Negotiated() && msgType == 14) {
						nextMessage = true;
						state = CLIENT_FINISHED_SENT;
						sendClientKeyExchange();
						deriveKeys(true);
						this.connection.sendChangeCipherSpec();
						sendFinished(false);
						break;
					}
					// Passing false makes the check use the server context string; the chain is
					// published only after the signature verifies.
					if (this.connection.isTls13Negotiated() && msgType == 15) {
						nextMessage = true;
						verifyClientCertificateVerify((ClientCertificateMessage) msg, false, msgBytes);
						this.connection.setCertificateChain(this.peerCertificates);
						state = SERVER_CERTIFICATE_VERIFIED;
					}
					break;

				// After a ServerKeyExchange the server may still request a certificate or end its
				// flight.
				case SERVER_KEY_EXCHANGE_RECEIVED:
					if (!this.connection.isTls13Negotiated() && msgType == 13) {
						nextMessage = true;
						state = CERTIFICATE_REQUEST_RECEIVED;
						break;
					}
					if (!this.connection.isTls13Negotiated() && msgType == 14) {
						nextMessage = true;
						state = CLIENT_FINISHED_SENT;
						sendClientKeyExchange();
						deriveKeys(true);
						this.connection.sendChangeCipherSpec();
						sendFinished(false);
					}
					break;

				// Below TLS 1.3, the end of the flight triggers sendClientCertificate, which
				// itself sends key exchange, CertificateVerify, ChangeCipherSpec and Finished.
				// Under TLS 1.3 the server's Certificate follows the request.
				case CERTIFICATE_REQUEST_RECEIVED:
					if (!this.connection.isTls13Negotiated() && msgType == 14) {
						nextMessage = true;
						state = CLIENT_FINISHED_SENT;
						sendClientCertificate(null, false);
						break;
					}
					if (this.connection.isTls13Negotiated() && msgType == 11) {
						nextMessage = true;
						state = SERVER_CERTIFICATE_RECEIVED;
						this.peerCertificates = ((CertificateMessage) msg).getCertificates();
					}
					break;

				/*
				 * Client: server finished (TLS 1.0 - 1.2)
				 */
				case SERVER_CHANGE_CIPHER_SPEC_RECEIVED:
					// For a full handshake the client has already sent its Finished, so it only
					// publishes the server chain. For a resumed one the server finished first, and
					// the client now sends ChangeCipherSpec and its own Finished.
					if (!this.connection.isTls13Negotiated() && msgType == 20) {
						nextMessage = true;
						verifyFinished((FinishedMessage) msg, false, msgBytes);
						if (this.resumed) {
							this.connection.sendChangeCipherSpec();
							sendFinished(this.connection.isTls13Negotiated());
						} else {
							this.connection.setCertificateChain(this.peerCertificates);
						}
						state = CLIENT_HANDSHAKE_DONE;
					}
					break;

				/*
				 * Client: TLS 1.3 session tickets are ignored
				 */
				case CLIENT_HANDSHAKE_DONE:
					// TLS 1.3 tickets are logged but not stored, so this client cannot use them
					// later.
					if (this.connection.isTls13Negotiated() && msgType == 4) {
						nextMessage = true;
						NewSessionTicketMessage sessionTicketMsg = (NewSessionTicketMessage) msg;

						Logger.logTrace("Received and ignored the new TLS 1.3 session ticket "
								+ HexUtil.toHex(sessionTicketMsg.getTicket()) + " with nonce "
								+ HexUtil.toHex(sessionTicketMsg.getNonce()) + " of life time "
								+ sessionTicketMsg.getTicketLifetime() + " seconds and max_early_data_size "
								+ sessionTicketMsg.getMaxEarlyData());
					}
					break;

				/*
				 * Server: ClientHello, also the second one after a HelloRetryRequest
				 */
				case SERVER_START:
				// A second ClientHello after a HelloRetryRequest goes through the same path, with
				// isHelloRetry telling sendServerHello not to retry again.
				case HELLO_RETRY_REQUEST_SENT:
					if (msgType == 1) {
						nextMessage = true;
						// Read before state is overwritten on the next line.
						boolean isHelloRetry = this.state == HELLO_RETRY_REQUEST_SENT;
						state = SERVER_HELLO_SENT;

						this.clientHello = (ClientHelloMessage) msg;

						String hostname = this.clientHello.getServerName();
						this.connection.setPeerHost(hostname);

						// The listener receives the whole received buffer, not just this message,
						// and only when the client sent a server name.
						if (hostname != null && mitmListener != null) {
							mitmListener.onMessage(hostname, data);
						}

						int[] clientCipherSuites = this.clientHello.getCipherSuites();
						byte[] oldSessionId = this.clientHello.getSessionId();
						int clientVersion = this.clientHello.getClientVersion();
						// The client's version is stored as negotiated here, and sendServerHello
						// reads it back to compute the version to use.
						this.connection.setNegotiatedVersion(clientVersion);

						byte[] alpnProtocol = this.sessionCache.selectAlpnProtocol(this.clientHello
								.getAlpnProtocols(), hostname);

						/*
						 * The PSK binder is computed over the ClientHello up to the binders.
						 */
						int bytesToBinder = this.clientHello.getPskBinderOffset();

						byte[] clientHelloData = null;
						// A positive offset means the ClientHello carries PSK binders. Only the
						// bytes before the binders are kept for the binder check; otherwise
						// clientHelloData stays null.
						if (0 < bytesToBinder) {
							clientHelloData = new byte[bytesToBinder];
							System.arraycopy(msgBytes, 0, clientHelloData, 0, bytesToBinder);
						}

						// sendServerHello appends the ClientHello, or its synthetic hash, to the
						// transcript, sends the server flight and sets the next state.
						sendServerHello(isHelloRetry, clientCipherSuites, this.clientHello
								.getSecp256r1Key(), this.clientHello.getSecp384r1Key(), this.clientHello
								.getX25519KeyShare(), this.clientHello.getX448KeyShare(), ticketsEnabled, oldSessionId,
								hostname, alpnProtocol, this.clientHello.getRenegotiationInfo(), this.clientHello
										.getPskIdentities(), msgBytes, clientHelloData);
					}
					break;

				case SERVER_HELLO_SENT:
					// After its TLS 1.3 flight the server expects either the client's Finished or,
					// when it asked for one, the client's Certificate.
					if (this.connection.isTls13Negotiated() && msgType == 20) {
						nextMessage = true;
						state = SERVER_HANDSHAKE_DONE;
						verifyFinished((FinishedMessage) msg, true, msgBytes);
						break;
					}
					if (this.connection.isTls13Negotiated() && msgType == 11) {
						nextMessage = true;
						state = CLIENT_CERTIFICATE_RECEIVED;
						this.peerCertificates = ((CertificateMessage) msg).getCertificates();
					}
					break;

				case SERVER_HELLO_DONE_SENT:
					// Below TLS 1.3, without client authentication the key exchange comes straight
					// after ServerHelloDone; otherwise a Certificate comes first.
					if (!this.connection.isTls13Negotiated() && msgType == 16) {
						nextMessage = true;
						state = CLIENT_KEY_EXCHANGE_RECEIVED;
						// processClientKeyExchange obtains the premaster secret and installs the
						// pending keys.
						processClientKeyExchange((KeyExchangeMessage) msg);
						break;
					}
					if (!this.connection.isTls13Negotiated() && msgType == 11) {
						nextMessage = true;
						state = CLIENT_CERTIFICATE_RECEIVED;
						this.peerCertificates = ((CertificateMessage) msg).getCertificates();
					}
					break;

				// After a client Certificate: below TLS 1.3 the key exchange follows; under TLS
				// 1.3 either the CertificateVerify or, with no CertificateVerify, the Finished
				// directly.
				case CLIENT_CERTIFICATE_RECEIVED:
					if (!this.connection.isTls13Negotiated() && msgType == 16) {
						nextMessage = true;
						state = CLIENT_CERTIFICATE_KEY_EXCHANGE_RECEIVED;
						processClientKeyExchange((KeyExchangeMessage) msg);
						break;
					}
					if (this.connection.isTls13Negotiated() && msgType == 15) {
						nextMessage = true;
						state = CLIENT_CERTIFICATE_VERIFIED;
						verifyClientCertificateVerify((ClientCertificateMessage) msg, true, msgBytes);
						this.connection.setCertificateChain(this.peerCertificates);
						break;
					}
					if (this.connection.isTls13Negotiated() && msgType == 20) {
						nextMessage = true;
						verifyFinished((FinishedMessage) msg, true, msgBytes);
						state = SERVER_HANDSHAKE_DONE;
					}
					break;

				case CLIENT_CERTIFICATE_VERIFIED:
					// Under TLS 1.3 the Finished is handled here. Falling into the next case has
					// no effect, because that condition requires a version below TLS 1.3.
					if (this.connection.isTls13Negotiated() && msgType == 20) {
						nextMessage = true;
						verifyFinished((FinishedMessage) msg, true, msgBytes);
						state = SERVER_HANDSHAKE_DONE;
					}
					// falls through
				case CLIENT_CERTIFICATE_KEY_EXCHANGE_RECEIVED:
					// The state goes back to CLIENT_KEY_EXCHANGE_RECEIVED because changeCipherSpec
					// accepts that state for a full handshake.
					if (!this.connection.isTls13Negotiated() && msgType == 15) {
						nextMessage = true;
						state = CLIENT_KEY_EXCHANGE_RECEIVED;
						verifyClientCertificateVerify((ClientCertificateMessage) msg, true, msgBytes);
						this.connection.setCertificateChain(this.peerCertificates);
					}
					break;

				/*
				 * Server: client finished (TLS 1.0 - 1.2)
				 */
				case CLIENT_CHANGE_CIPHER_SPEC_RECEIVED:
					// In a full handshake the server answers the client's Finished with its own
					// ChangeCipherSpec and Finished. In a resumed one it sent them already in
					// sendServerHello.
					if (!this.connection.isTls13Negotiated() && msgType == 20) {
						nextMessage = true;
						state = SERVER_HANDSHAKE_DONE;
						verifyFinished((FinishedMessage) msg, true, msgBytes);
						if (!this.resumed) {
							this.connection.sendChangeCipherSpec();
							sendFinished(false);
						}
					}
					break;

				/*
				 * Client: TLS 1.3 certificate request or server certificate
				 */
				case ENCRYPTED_EXTENSIONS_RECEIVED:
					// After EncryptedExtensions the TLS 1.3 server sends either a
					// CertificateRequest, whose context is kept for the reply, or its Certificate.
					if (this.connection.isTls13Negotiated() && msgType == 11) {
						nextMessage = true;
						state = SERVER_CERTIFICATE_RECEIVED;
						this.peerCertificates = ((CertificateMessage) msg).getCertificates();
						break;
					}
					if (this.connection.isTls13Negotiated() && msgType == 13) {
						nextMessage = true;
						state = CERTIFICATE_REQUEST_RECEIVED;
						this.certificateRequestContext = ((CertificateRequestMessage) msg)
								.getRequestContext();
					}
					break;

				/*
				 * Client: TLS 1.3 server finished
				 */
				case SERVER_CERTIFICATE_VERIFIED:
					// The application secrets are derived while the transcript ends at the
					// server's Finished, before the client's Certificate and Finished are
					// appended. The application keys are set pending, the client's Finished goes
					// out under the handshake write keys, and only then is the application state
					// activated.
					if (this.connection.isTls13Negotiated() && msgType == 20) {
						nextMessage = true;
						verifyFinished((FinishedMessage) msg, false, msgBytes);
						this.connection.setCertificateChain(this.peerCertificates);

						Tls13AeadCipher finishedCipher = selectTls13Cipher();
						deriveApplicationSecrets(finishedCipher);
						if (null != this.certificateRequestContext) {
							sendClientCertificate(this.certificateRequestContext, true);
						}
						activateTls13Keys(finishedCipher, true, false);
						sendFinished(this.connection.isTls13Negotiated());
						this.connection.setActiveState(finishedCipher);
						this.state = CLIENT_HANDSHAKE_DONE;
					}
					break;

				// Any state without a branch, for example a finished server, accepts no message
				// and throws below.
				default:
					break;
			}

			if (!nextMessage) {
				throw new TlsException("TLS wrong handshake msg type " + msgType
						+ " for this state (" + this.state + ")");
			}
		}
	}

	/**
	 * Enables sending a CertificateRequest after the ServerHello.
	 */
	public void setTicketsEnabled(boolean ticketsEnable) {
		// sendServerHello reads this flag for each ClientHello, so it takes effect only for
		// handshakes whose ClientHello arrives after the call.
		this.ticketsEnabled = ticketsEnable;
	}

	/**
	 * SERVER method sends the ServerHello and the following messages after receiving the client
	 * hello.
	 */
	private final void sendServerHello(
			boolean isHelloRetry,
			int[] clientCipherSuites,
			EcParameters clientEcParams256,
			EcParameters clientEcParams384,
			byte[] clientX25519Key,
			byte[] clientX448Key,
			boolean tlsTicketRequest,
			byte[] oldSessionId,
			String serverName,
			byte[] alpnProtocol,
			byte[] positiveSecureRenegotiation,
			List<KeyIvPair> pskIdentities,
			byte[] clientHelloBytes,
			byte[] clientHelloData) throws TlsException, IOException {

		// An empty renegotiation extension is allowed and answered later with an empty one; verify
		// data means renegotiation, which is refused.
		boolean containsReNeg = (positiveSecureRenegotiation != null);
		if (containsReNeg && positiveSecureRenegotiation.length > 0) {
			this.connection.writeRecord(TlsAlert.encodeAlert(40, 2), 21);
			throw new TlsException(
					"Client sent the secure TLS renegotiation extension with non empty verify_data. But renegotiation is not supported by this server.");
		}

		// Example: client version 3 with server maximum 2 gives version 2. TLS 1.3 is used only if
		// enabled here and supported by the client.
		int clientVersion = this.connection.getNegotiatedVersion();
		int serverMaxTls12Version = this.connection.getMaxVersion();
		int version = Math.min(clientVersion, serverMaxTls12Version);
		boolean isTls13Enabled = this.connection.isMaxTls13Enabled();
		boolean serverMaxTls13Version = isTls13Enabled && this.clientHello.isTls13Supported();
		boolean serverMinTls13Version = this.connection.isMinTls13Enabled();

		/*
		 * Look up the client's session ID in the cache for resumption (not with TLS 1.3).
		 */
		if (!serverMaxTls13Version && oldSessionId != null) {
			Object[] cacheResult = this.sessionCache.getSession(oldSessionId);
			if (null != cacheResult) {
				X509Cert[] cacheCerts = (X509Cert[]) cacheResult[1];
				Logger.logTrace("Resuming the TLS session " + HexUtil.toHex(oldSessionId));
				this.resumed = true;
				this.sessionId = oldSessionId;
				AeadCipherBase cacheState = (AeadCipherBase) cacheResult[0];

				this.connection.setCertificateChain(cacheCerts);

				/*
				 * Set the master secret and the cipher suite so that key computation works.
				 */
				this.masterSecret = cacheState.getMasterSecret();
				this.cipherSuite = cacheState.getSuiteId();
			}
		}

		Logger.logTrace("The TLS client suggests "
				+ TlsRecordStream.describeVersion(clientVersion, this.clientHello.isTls13Supported())
				+ ". This TLS server supports " + TlsRecordStream.describeVersion(serverMaxTls12Version, isTls13Enabled)
				+ ". Will use " + TlsRecordStream.describeVersion(version, serverMaxTls13Version) + ".");

		if (version < 1) {
			this.connection.writeRecord(TlsAlert.encodeAlert(71, 2), 21);
			throw new TlsException("Client chose SSL 3.0 which is not supported any longer due to its POODLE vulnerability.");
		}
		// A version below the minimum, or TLS 1.3 required but not possible, ends the handshake
		// with an alert.
		if (version < this.connection.getMinVersion()
				|| (serverMinTls13Version & !serverMaxTls13Version)) {

			this.connection.writeRecord(TlsAlert.encodeAlert(71, 2), 21);
			throw new TlsException("Cannot establish a TLS connection to the client since it only supports "
					+ TlsRecordStream.describeVersion(clientVersion, this.clientHello.isTls13Supported())
					+ " whereas the configured minimum to accept is "
					+ TlsRecordStream.describeVersion(this.connection.getMinVersion(), serverMinTls13Version) + ".");
		}

		// The version is set before the first use of getRecordVersion, in prepareEphemeralKeys and
		// the send methods.
		this.connection.setVersion(version, serverMaxTls13Version);

		boolean useRecordsSha256 = !serverMaxTls13Version && version > 2;

		/*
		 * The cipher suites we know from the client's list.
		 */
		boolean containsTls13Suite1 = false, containsTls13Suite2 = false;
		boolean containsRsaSsl3Tls10Suite = false;
		boolean containsEcdhTls10Suite1 = false, containsEcdhTls10Suite2 = false;
		boolean containsTls12Suite1 = false, containsTls12Suite2 = false;
		// Only suites this server can choose are recorded; 255 in the list has the same effect as
		// a renegotiation extension.
		for (int suiteId : clientCipherSuites) {
			switch (suiteId) {
				case 47:
					containsRsaSsl3Tls10Suite = true;
					break;

				case 255:
					containsReNeg = true;
					break;

				case 4865:
					containsTls13Suite1 = true;
					break;

				case 4866:
					containsTls13Suite2 = true;
					break;

				case 49171:
					containsEcdhTls10Suite1 = true;
					break;

				case 49172:
					containsEcdhTls10Suite2 = true;
					break;

				case 49199:
					containsTls12Suite1 = true;
					break;

				case 49200:
					containsTls12Suite2 = true;
					break;

				default:
					break;
			}
		}

		/*
		 * A resumed session already has its cipher suite.
		 */
		if (!this.resumed) {
			if (serverMaxTls13Version && containsTls13Suite1) {
				this.cipherSuite = 4865;
			} else if (serverMaxTls13Version && containsTls13Suite2) {
				this.cipherSuite = 4866;
			} else if (useRecordsSha256 && containsTls12Suite1) {
				this.cipherSuite = 49199;
			} else if (useRecordsSha256 && containsTls12Suite2) {
				this.cipherSuite = 49200;
			} else if (!serverMaxTls13Version && !useRecordsSha256 && containsEcdhTls10Suite2) {
				this.cipherSuite = 49172;
			} else if (!serverMaxTls13Version && !useRecordsSha256 && containsEcdhTls10Suite1) {
				this.cipherSuite = 49171;
			} else if (!serverMaxTls13Version && !useRecordsSha256 && containsRsaSsl3Tls10Suite) {
				this.cipherSuite = 47;
			} else {
				this.connection.writeRecord(TlsAlert.encodeAlert(71, 2), 21);
				throw new TlsException("Client chose unsupported cipher suite: "
						+ HexUtil.toHex(clientCipherSuites));
			}
		}

		/*
		 * Answer with an empty secure renegotiation extension if the client has proposed it.
		 * Renegotiation is not supported by this server.
		 */
		if (containsReNeg && null == positiveSecureRenegotiation) {
			positiveSecureRenegotiation = new byte[0];
		}

		// A new 32-byte session ID is made only for a full handshake; a resumed one keeps the
		// cached ID.
		byte[] serverRandom = new byte[32];
		try {
			this.secureRandom.nextBytes(serverRandom);
			if (!this.resumed) {
				this.sessionId = new byte[32];
				this.secureRandom.nextBytes(this.sessionId);
			}
		} catch (Exception e) {
			throw new TlsException("Could not get random numbers for server hello: " + e);
		}

		/*
		 * TLS downgrade attack protection.
		 */
		if (isTls13Enabled && !serverMaxTls13Version) {
			System.arraycopy(this.downgradeTls12Marker, 0, serverRandom,
					serverRandom.length - this.downgradeTls12Marker.length,
					this.downgradeTls12Marker.length);
		}

		if (isTls13Enabled && !serverMaxTls13Version && !useRecordsSha256) {
			System.arraycopy(this.downgradeTls11Marker, 0, serverRandom,
					serverRandom.length - this.downgradeTls11Marker.length,
					this.downgradeTls11Marker.length);
		}

		byte[] serverEcPublicKey = null;

		byte[] ecdhKey256 = null;
		byte[] ecdhKey384 = null;
		byte[] ecdhKeyX25519 = null;
		// A TLS 1.3 server makes its ephemeral key first, then uses the first usable share: XDH,
		// then secp256r1, then secp384r1.
		if (serverMaxTls13Version) {

			prepareEphemeralKeys(true);

			boolean key256ok = (this.serverEcdhP256 != null && clientEcParams256 != null);
			boolean key384ok = (this.serverEcdhP384 != null && clientEcParams384 != null);
			boolean key25519ok = (null != this.serverXdhKeyPair && (clientX25519Key != null || clientX448Key != null));

			// With no usable share a HelloRetryRequest is sent once; if the second ClientHello
			// still has none, the handshake ends with an alert.
			if (!key25519ok && !key256ok && !key384ok) {
				if (isHelloRetry) {
					String err = "TLS 1.3 ECDH key agreement on server not possible since the client did not send an ephemeral ECDH public point neither on the curve secp256r1 nor secp3841 nor 25519 nor 448 not even after a HelloRetryRequest.";
					Logger.logError(err);
					this.connection.writeRecord(TlsAlert.encodeAlert(40, 2), 21);
					throw new TlsException(err);
				}
				Logger.logWarning("TLS 1.3 ECDH key agreement on server not possible since the client did not send an ephemeral ECDH public point neither on the curve secp256r1 nor secp384r1 nor 25519 nor 448. Will send a HelloRetryRequest.");

				/*
				 * The special random marks the ServerHello as HelloRetryRequest.
				 */
				serverRandom = ServerHello.HELLO_RETRY_RANDOM;

			} else {

				try {
					if (key25519ok) {
						// The client's X25519 share is used whenever present, with X448 only as
						// the alternative.
						boolean useX25519 = (clientX25519Key != null);

						KeyFactory xdhKeyf = KeyFactory.getInstance("XDH");

						/*
						 * The wire format is little endian.
						 */
						BigInteger x25519PubKey = new BigInteger(1, ArrayUtils
								.reverseBytes(useX25519 ? clientX25519Key : clientX448Key));

						try {
							/*
							 * Reflection construction of a public key ...
							 */
							Class<?> namedParamSpecClazz = Class
									.forName("java.security.spec.NamedParameterSpec");
							if (null == namedParamSpecClazz) {
								throw new TlsException("Class NamedParameterSpec required for X25519 or X448 as TLS server not found.");
							}

							Constructor<?> namedParamSpecConstr = namedParamSpecClazz
									.getConstructor(String.class);
							if (null == namedParamSpecConstr) {
								throw new TlsException("Constructor for NamedParameterSpec required for X25519 or X448 as TLS server not found.");
							}

							Object namedParamSpecInstance = namedParamSpecConstr
									.newInstance(useX25519 ? "X25519" : "X448");

							Class xecPubKeySpecClazz = Class
									.forName("java.security.spec.XECPublicKeySpec");
							if (null == xecPubKeySpecClazz) {
								throw new TlsException("Class XECPublicKeySpec required for X25519 or X448 as TLS server not found.");
							}

							Constructor<?> xecPubKeySpecConstr = xecPubKeySpecClazz
									.getConstructor(AlgorithmParameterSpec.class, BigInteger.class);
							if (null == xecPubKeySpecConstr) {
								throw new TlsException("Constructor for XECPublicKeySpec required for X25519 or X448 as TLS server not found.");
							}

							KeySpec x25519PublicSpec = (KeySpec) xecPubKeySpecConstr
									.newInstance(namedParamSpecInstance, x25519PubKey);

							PublicKey x25519PublicKey = xdhKeyf.generatePublic(x25519PublicSpec);

							KeyAgreement x25519KeyAgreement = KeyAgreement.getInstance("XDH");

							x25519KeyAgreement.init(serverXdhKeyPair.getPrivate());
							x25519KeyAgreement.doPhase(x25519PublicKey, true);

							byte[] x25519SecretData = x25519KeyAgreement.generateSecret();
							ecdhKeyX25519 = x25519SecretData;

							/*
							 * Get the server's ephemeral public key in the little endian wire
							 * format.
							 */
							KeySpec myKeySpec = xdhKeyf.getKeySpec(serverXdhKeyPair.getPublic(),
									xecPubKeySpecClazz);

							Method getUMethod = xecPubKeySpecClazz.getMethod("getU");
							if (null == getUMethod) {
								throw new TlsException("Method XECPublicKeySpec.getU() required for X25519 or X448 as TLS server not found.");
							}

							BigInteger serverPkU = (BigInteger) getUMethod.invoke(myKeySpec);
							if (null == serverPkU) {
								throw new TlsException("The server's XECPublicKeySpec.getU() required for X25519 or X448 as TLS server returned null.");
							}

							serverEcPublicKey = ArrayUtils.fitToLength(serverPkU
									.toByteArray(), useX25519 ? 32 : 56);

							serverEcPublicKey = ArrayUtils.reverseBytes(serverEcPublicKey);

						} catch (Exception e) {
							Logger.logException(e);
							throw new TlsException("X25519 or X448 only available with JDK 11 or higher: "
									+ e.getMessage());
						}

					} else if (key256ok) {
						// ECDH on the curve of the server's key; the x coordinate is the shared
						// secret.
						ecdhKey256 = this.serverEcdhP256.getPublicKey().getCurve().multiplyPoint(
								this.serverEcdhP256.getPrivateValue(), clientEcParams256).getXBytes();
					} else {
						ecdhKey384 = this.serverEcdhP384.getPublicKey().getCurve().multiplyPoint(
								this.serverEcdhP384.getPrivateValue(), clientEcParams384).getXBytes();
					}

				} catch (Exception e) {
					Logger.logException(e);
					this.connection.writeRecord(TlsAlert.encodeAlert(40, 2), 21);
					throw new TlsException("TLS 1.3 ECDH key agreement on server side failed: "
							+ e.getMessage());
				}
			}
		}

		/*
		 * Check the PSK identities and perhaps resume an old session.
		 */
		Integer serverPskId = null;
		byte[] hkdfPsk = null;
		if (serverMaxTls13Version) {

			// TLS 1.3 echoes the client's legacy session ID, or an empty one if the client sent
			// none.
			this.sessionId = (null != oldSessionId) ? oldSessionId : new byte[0];

			// Tickets are considered only when a shared secret exists, since a HelloRetryRequest
			// does not select a PSK.
			if (null != ecdhKey256 || null != ecdhKey384 || null != ecdhKeyX25519) {

				/*
				 * Use the first offered session ticket found in the cache.
				 */
				for (KeyIvPair pskPair : pskIdentities) {
					SessionTicketEntry ticket = this.sessionCache.takeSessionTicket(pskPair.getKey());
					if (null != ticket) {

						int ticketCipherId = ticket.getCipherSuite();
						if (ticketCipherId != this.cipherSuite) {
							Logger.logWarning("The TLS 1.3 session ticket with the client offered ID " + HexUtil
									.toHex(pskPair.getKey()) + " found in the cache belongs to the cipher suite " + Integer
											.toHexString(ticketCipherId) + " whereas the new session will get the cipher suite " + this.cipherSuite + ". Hence, cannot use this session ticket.");
							continue;
						}

						// The ticket secret becomes the PSK. This call also sets
						// resumptionBinderKey, which the binder check below reads, so the order
						// cannot change.
						hkdfPsk = computeEarlySecret(ticket.getMasterSecret(), ecdhKey256 != null ? ecdhKey256
								: (ecdhKey384 != null ? ecdhKey384 : ecdhKeyX25519));

						/*
						 * The binder is the HMAC over the transcript hash of the ClientHello up to
						 * the binders.
						 */
						Tls13AeadCipher hkdfHashImpl = selectTls13Cipher();
						// finished_key is expanded from the binder key with an empty context. The
						// HMAC input is the hash of the transcript so far (empty on a first
						// ClientHello, synthetic hash plus retry after a retry) followed by the
						// ClientHello cut before the binders.
						HashAlgorithm binderHashed = hkdfHashImpl.getDigest().copy();
						byte[] binderFinished = tls13ExpandLabel(binderHashed, this.resumptionBinderKey, "finished", new byte[0], binderHashed
								.getDigestLength());

						HashAlgorithm binderSha = binderHashed.copy();
						binderSha.update(this.handshakeMessages.toByteArray());
						binderSha.update(clientHelloData);
						byte[] pskIdShaData = binderSha.doFinal();

						Hmac idHmac = new Hmac(binderHashed);
						byte[] macPskId = idHmac.calculate(pskIdShaData, binderFinished);
						if (!Arrays.equals(macPskId, pskPair.getIv())) {
							Logger.logWarning("The PSK binder of the client offered TLS 1.3 session ticket "
									+ HexUtil.toHex(pskPair.getKey()) + " does not match. Cannot resume the old session.");
							break;
						}

						this.resumed = true;
						// Only the first acceptable identity is ever selected, and its index in the
						// client's list is echoed in ServerHello.
						serverPskId = pskIdentities.indexOf(pskPair);

						this.connection.setCertificateChain(ticket.getPeerCertificates());
						break;
					}
				}

			} else {
				Logger.logTrace("Will ignore possible TLS 1.3 session tickets sent by the client since we will send a HelloRetryRequest.");
			}
		}

		/*
		 * The server's key share.
		 */
		EcParameters serverP256 = null, serverP384 = null;
		byte[] serverXdhKey = null;
		int curveMethod;
		// The named group follows the key actually sent: 29 for a 32-byte XDH key, otherwise 30;
		// during a retry it follows the client's X25519 support; 23 for secp256r1, else 24.
		if (serverEcPublicKey != null) {
			serverXdhKey = serverEcPublicKey;
			curveMethod = serverEcPublicKey.length == 32 ? 29 : 30;

		} else if (this.serverXdhKeyPair != null) {
			curveMethod = this.clientHello.isX25519Supported() ? 29 : 30;
		} else if (this.serverEcdhP256 != null) {
			serverP256 = this.serverEcdhP256 == null ? null : this.serverEcdhP256.getPublicKey();
			curveMethod = 23;
		} else {
			serverP384 = this.serverEcdhP384 == null ? null : this.serverEcdhP384.getPublicKey();
			curveMethod = 24;
		}

		// A HelloRetryRequest names a group but carries no key share.
		if (null == ecdhKey256 && null == ecdhKey384 && null == ecdhKeyX25519) {
			serverP256 = serverP384 = null;
			serverXdhKey = null;
		}

		Logger.logTrace("Sending TLS server key share with elliptic curve "
				+ ClientHelloMessage.getCurveName(curveMethod) + ".");

		// No ALPN echo value is set here; only the selected protocol is passed on.
		String alpnServerEcho = null;

		ServerHello serverHello = new ServerHello(serverMaxTls13Version, serverRandom, this.sessionId, this.cipherSuite, version,
				serverP256, serverP384, serverXdhKey, curveMethod, alpnServerEcho, alpnProtocol, positiveSecureRenegotiation, serverPskId);
		ByteArrayOutputStream serverHelloMessage = new ByteArrayOutputStream();
		serverHello.writeTo(serverHelloMessage);
		byte[] shm = serverHelloMessage.toByteArray();

		/*
		 * With a HelloRetryRequest the first ClientHello is replaced in the handshake hash by the
		 * synthetic message "message_hash | 00 00 len | hash(ClientHello1)".
		 */
		byte[] clientHello1Mod = null;
		// For a HelloRetryRequest the first ClientHello is replaced by its hash. Example: a
		// 32-byte digest gives 36 bytes, 0xFE at index 0, two zero bytes and 32 at index 3. A
		// second ClientHello is appended in full after the earlier synthetic message and retry.
		if (serverMaxTls13Version && !resumed && (null == ecdhKey256 && null == ecdhKey384 && null == ecdhKeyX25519)) {
			Tls13AeadCipher hkdfHashImpl = selectTls13Cipher();
			HashAlgorithm binderHashed = hkdfHashImpl.getDigest().copy();
			binderHashed.update(clientHelloBytes);
			byte[] clientHello1Hash = binderHashed.doFinal();

			clientHello1Mod = new byte[4 + binderHashed.getDigestLength()];
			clientHello1Mod[0] = (byte) 0xFE;
			clientHello1Mod[3] = (byte) binderHashed.getDigestLength();

			System.arraycopy(clientHello1Hash, 0, clientHello1Mod, 4, binderHashed.getDigestLength());
			this.handshakeMessages.write(clientHello1Mod);
		} else {
			this.handshakeMessages.write(clientHelloBytes);
		}
		// The ServerHello is appended before any TLS 1.3 secret is derived, so the handshake
		// secrets cover it.
		this.handshakeMessages.write(shm);
		this.serverRandom = serverHello.getServerRandom();

		this.connection.writeRecord(shm, 22);

		if (serverMaxTls13Version) {

			// When not resuming: a missing shared secret means a retry was sent, so the server
			// waits for a second ClientHello; otherwise the early secret has no PSK. A resumed
			// handshake keeps the value computed during the ticket check.
			if (!resumed) {
				/*
				 * We have sent a HelloRetryRequest - the client should issue a second ClientHello
				 * message now.
				 */
				if (null == ecdhKey256 && null == ecdhKey384 && null == ecdhKeyX25519) {
					this.state = HELLO_RETRY_REQUEST_SENT;
					return;
				}
				hkdfPsk = computeEarlySecret(null, ecdhKey256 != null ? ecdhKey256
						: (ecdhKey384 != null ? ecdhKey384 : ecdhKeyX25519));
			}

			/*
			 * Activate the handshake traffic keys.
			 */
			Tls13AeadCipher hkdfHashImpl = deriveHandshakeSecrets(hkdfPsk);
			activateTls13Keys(hkdfHashImpl, false, true);

			EncryptedExtensionsMessage extensions = new EncryptedExtensionsMessage(
					alpnServerEcho, alpnProtocol);

			ByteArrayOutputStream encryptedExtensionsMessage = new ByteArrayOutputStream();
			extensions.encode(encryptedExtensionsMessage);
			byte[] eem = encryptedExtensionsMessage.toByteArray();

			this.handshakeMessages.write(eem);
			this.connection.writeRecord(eem, 22);

			// Resumption skips CertificateRequest, Certificate and CertificateVerify; the peer
			// chain was restored from the ticket.
			if (!resumed) {
				if (tlsTicketRequest) {
					sendCertificateRequest(useRecordsSha256, serverMaxTls13Version);
				}

				// The Certificate goes into the transcript before CertificateVerify signs it.
				loadServerCredentials(serverName, serverMaxTls13Version);
				sendCertificateVerify(this.serverCredentials, true, serverMaxTls13Version);
				this.finishedSent = true;
			}

			// After Finished the application secrets cover the transcript through the server's
			// Finished. Writes switch to the application keys now; reads stay on handshake keys
			// until verifyFinished activates the pending read state. The state stays
			// SERVER_HELLO_SENT.
			sendFinished(serverMaxTls13Version);

			/*
			 * Prepare and activate the application traffic keys.
			 */
			Tls13AeadCipher setupTls13Cipher = selectTls13Cipher();
			deriveApplicationSecrets(setupTls13Cipher);
			activateTls13Keys(setupTls13Cipher, true, false);
			this.connection.activatePendingWriteState();

		} else if (!this.resumed) {
			loadServerCredentials(serverName, serverMaxTls13Version);

			/*
			 * With ECDHE we need to send over our own ECC key.
			 */
			if (AeadCipherBase.isEcdheSuite(this.cipherSuite)) {
				sendServerKeyExchange();
			}
			if (tlsTicketRequest) {
				sendCertificateRequest(useRecordsSha256, serverMaxTls13Version);
			}
			sendServerHelloDone();
		} else {
			deriveKeys(false);
			this.connection.sendChangeCipherSpec();
			sendFinished(serverMaxTls13Version);
		}
	}

	/**
	 * Loads the server credentials for the server name and sends the certificate chain.
	 */
	private final void loadServerCredentials(String serverName, boolean isTls13) throws TlsException,
			IOException {

		// Credentials are chosen by the client's server name; the Certificate message carries no
		// request context.
		this.serverCredentials = this.sessionCache.getTicketDecryptor(serverName);

		CertificateMessage certificate = new CertificateMessage(this.serverCredentials
				.getCertificates(), null, isTls13);

		ByteArrayOutputStream certMsg = new ByteArrayOutputStream();
		certificate.writeTo(certMsg);
		byte[] cm = certMsg.toByteArray();

		this.handshakeMessages.write(cm);
		this.connection.writeRecord(cm, 22);
	}

	/**
	 * SERVER: generates the ephemeral ECDH key pair for a curve the client supports.
	 */
	private final void prepareEphemeralKeys(boolean sendClientHello) throws TlsException, IOException {

		// XDH keys are made only on the TLS 1.3 path (true); X25519 (255) is preferred over X448.
		// A failure is only logged, so the EC curves below can still be used.
		if (sendClientHello && (clientHello.isX25519Supported() || clientHello.isX448Supported())) {
			try {
				/*
				 * X25519 or X448 only available with JDK 11 or higher.
				 */
				KeyPairGenerator xdhGen = KeyPairGenerator.getInstance("XDH");
				xdhGen.initialize(clientHello.isX25519Supported() ? 255 : 448);
				this.serverXdhKeyPair = xdhGen.generateKeyPair();

			} catch (Exception e) {
				Logger.logVerbose("Ephemeral ECDH 25519 or 448 server key generation only available with JDK 11 or higher: "
						+ e.getMessage());
			}
		}

		// Without an XDH pair, isExtendedMasterSecret on the ClientHello selects secp256r1,
		// otherwise isTruncatedHmac selects secp384r1.
		if (this.serverXdhKeyPair == null && clientHello.isExtendedMasterSecret()) {
			try {
				this.serverEcdhP256 = new P256Curve().generateKeyPair(this.secureRandom);
			} catch (Exception e) {
				throw new TlsException("Ephemeral ECDH secp256r1 server key generation failed: "
						+ e.getMessage());
			}

		} else if (this.serverXdhKeyPair == null
				&& clientHello.isTruncatedHmac()) {
			try {
				this.serverEcdhP384 = new P384Curve().generateKeyPair(this.secureRandom);
			} catch (Exception e) {
				throw new TlsException("Ephemeral ECDH secp384r1 server key generation failed: "
						+ e.getMessage());
			}
		}

		// Having no key is fatal for ServerKeyExchange below TLS 1.3, but under TLS 1.3 it leads
		// to a HelloRetryRequest.
		if (this.serverXdhKeyPair == null && serverEcdhP256 == null
				&& serverEcdhP384 == null) {

			if (!sendClientHello) {
				this.connection.writeRecord(TlsAlert.encodeAlert(71, 2), 21);
				throw new TlsException("Cannot initiate ECDHE since the client does not support neither the elliptic curve secp256r1 nor secp384r1 nor 25519 or 448. It should not say that it supports ECDHE cipher suites then.");
			}
			/*
			 * TLS 1.3: the client did not send a usable key share, a HelloRetryRequest follows.
			 */
			Logger.logVerbose("Must send a HelloRetryRequest since the client did not send a key share neither for the elliptic curve secp256r1 nor secp384r1 nor 25519 or 448.");
		}

		// Above record version 2, the client must report isSha256Signature, or the handshake ends
		// with an alert.
		if (2 < this.connection.getRecordVersion() && !clientHello.isSha256Signature()) {
			this.connection.writeRecord(TlsAlert.encodeAlert(71, 2), 21);
			throw new TlsException(
					"Cannot initiate ECDHE since the client does not support RSA with SHA256.");
		}
	}

	/**
	 * SERVER: sends the signed ServerKeyExchange message with the ephemeral ECDH parameters.
	 */
	private final void sendServerKeyExchange() throws TlsException, IOException {
		// Called with false, so XDH is never used here; the message carries the secp256r1 key
		// (group 23) if present, else the secp384r1 key (24).
		prepareEphemeralKeys(false);

		boolean useSha256PssSig = 2 < this.connection.getRecordVersion();

		ServerKeyExchange control = new ServerKeyExchange(this.serverEcdhP256 == null ? null : this.serverEcdhP256.getPublicKey(), this.serverEcdhP384 == null ? null : this.serverEcdhP384.getPublicKey(), this.serverEcdhP256 != null ? 23 : 24, useSha256PssSig, 1025);

		/*
		 * The signed data contains the client and server randoms.
		 */
		byte[] expParams = control.computeHash(this.clientHello.getRandom(), this.serverRandom);

		boolean attackDispersion = false;
		byte[] expSign, expSign2;
		int modulusLength = this.serverCredentials.getCertificates()[0].getRsaModulusLength();
		expSign = this.serverCredentials.calculateSignature(expParams, useSha256PssSig ? new Sha256Digest() : null, attackDispersion);

		// A result longer than modulusLength is cut by dropping its first byte. Example: 257 bytes
		// against 256 keeps bytes 1 to 256.
		if (expSign.length > modulusLength) {
			expSign2 = new byte[modulusLength];
			System.arraycopy(expSign, 1, expSign2, 0, expSign2.length);
			expSign = expSign2;
		}

		ByteArrayOutputStream serverKeyExchangeMessage = new ByteArrayOutputStream();
		control.writeTo(serverKeyExchangeMessage, expSign);
		byte[] sm = serverKeyExchangeMessage.toByteArray();

		this.handshakeMessages.write(sm);
		this.connection.writeRecord(sm, 22);
	}

	/**
	 * SERVER: sends a CertificateRequest message.
	 */
	private final void sendCertificateRequest(boolean tls12HasSignAlgs, boolean isTls13) throws TlsException,
			IOException {

		// The first flag is useRecordsSha256 from sendServerHello, true only above version 2
		// without TLS 1.3.
		CertificateRequestMessage createReq = new CertificateRequestMessage(tls12HasSignAlgs, isTls13, null);

		ByteArrayOutputStream certificateRequestMessage = new ByteArrayOutputStream();
		createReq.writeTo(certificateRequestMessage);
		byte[] crem = certificateRequestMessage.toByteArray();

		this.handshakeMessages.write(crem);
		this.connection.writeRecord(crem, 22);
	}

	/**
	 * SERVER: sends the ServerHelloDone message.
	 */
	private final void sendServerHelloDone() throws TlsException, IOException {
		ByteArrayOutputStream serverHelloDoneMessage = new ByteArrayOutputStream();
		ServerHelloDone.writeTo(serverHelloDoneMessage);
		byte[] shdm = serverHelloDoneMessage.toByteArray();

		this.handshakeMessages.write(shdm);
		this.connection.writeRecord(shdm, 22);
		// The next state lets the client's Certificate or key exchange be accepted.
		this.state = SERVER_HELLO_DONE_SENT;
	}

	/**
	 * Decrypt and process RSA encrypted pre master secret from client. Any failure results in a
	 * random premaster secret.
	 */
	private final byte[] decryptPremasterSecret(byte[] encryptedData) {
		// Every failure here is replaced by 48 random bytes instead of an error, so processing
		// goes on and the mismatch shows only when the Finished messages disagree.
		byte[] decryptedData;
		try {
			decryptedData = this.serverCredentials.decrypt(encryptedData);
		} catch (Exception e) {
			Logger.logWarning("Decrypt or PKCS#1 check failed for TLS premaster-secret from client. Mismatch of my own key and certificate or possible Bleichenbacher attack. "
					+ e);
			decryptedData = new byte[48];
			this.secureRandom.nextBytes(decryptedData);
		}
		int len = decryptedData.length;
		if (len != 48) {
			Logger.logWarning("Unpadded TLS premaster-secret from client has wrong length (" + len
					+ "). Possible attack?");
			decryptedData = new byte[48];
			this.secureRandom.nextBytes(decryptedData);
		}

		int clientMajor = decryptedData[0] & 0xff;
		int clientMinor = decryptedData[1] & 0xff;
		int validMajor = 3;
		int validMinor = this.connection.getNegotiatedVersion();
		// Example: with negotiated version 3 the secret must start with bytes 3 and 3. A mismatch
		// also gives random bytes, and the first two bytes are then forced to the expected values
		// in every case.
		if (clientMajor != validMajor || clientMinor != validMinor) {
			Logger.logError("TLS Premaster-secret from client has wrong version ("
					+ clientMajor + "." + clientMinor + "). Possible Klima-Pokorny-Rosa attack?");
			decryptedData = new byte[48];
			this.secureRandom.nextBytes(decryptedData);
		}

		decryptedData[0] = (byte) validMajor;
		decryptedData[1] = (byte) validMinor;

		return decryptedData;
	}

	/**
	 * Client starts a TLS negotiation with the server. Without TLS 1.3 a cached session may be
	 * resumed.
	 */
	public void sendClientHello(int version, boolean useTls13, byte[] cachedId, AeadCipherBase cipherState,
			X509Cert[] peerCerts, String serverName) throws TlsException, IOException {

		// A ClientHello can only be sent from the start state, set by the client constructor or
		// after a restart.
		if (this.state != HANDSHAKE_START)
			throw new TlsException("Cannot send client hello in this state (" + this.state + ")");

		// A fresh random legacy ID is used for TLS 1.3 or when any cached item is missing;
		// otherwise the cached ID, certificates and master secret are kept for the resumption
		// check in the ServerHello branch.
		if (useTls13 || null == cachedId || null == cipherState || null == peerCerts) {

			this.legacySessionId = new byte[32];
			try {
				this.secureRandom.nextBytes(this.legacySessionId);
			} catch (Exception e) {
				throw new TlsException("Could not get random numbers for client hello's legacy_session_id: "
						+ e);
			}

		} else {
			this.legacySessionId = cachedId;
			this.resumeCertificates = peerCerts;
			this.masterSecret = cipherState.getMasterSecret();
			Logger.logTrace("Trying to resume the TLS session " + HexUtil.toHex(cachedId));
		}

		int[] suites;
		int[] secureSuites = { 4865, 4866, 49199, 49200, 49191, 49195, 49196, 49172, 49171, 47, 255 };
		int[] omitTls1_3 = { 49199, 49200, 49191, 49195, 49196, 49172, 49171, 47, 255 };
		int[] insecureSuites = { 49172, 49171, 47, 255 };

		// TLS 1.3 offers all suites, version above 2 drops 4865 and 4866, older versions offer
		// only 49172, 49171 and 47; 255 ends every list.
		suites = useTls13 ? secureSuites : version > 2 ? omitTls1_3 : insecureSuites;

		byte[] clientRandom = new byte[32];
		try {
			this.secureRandom.nextBytes(clientRandom);
		} catch (Exception e) {
			throw new TlsException("Could not get random numbers for client hello: " + e);
		}

		byte[] x25519Key = null, x448Key = null;
		// Under TLS 1.3 an X25519 share is optional, but secp256r1 and secp384r1 shares must both
		// be created or the hello fails.
		if (useTls13) {
			try {
				boolean useX25519 = true;
				KeyPairGenerator xdhGen = KeyPairGenerator.getInstance("XDH");
				xdhGen.initialize(useX25519 ? 255 : 448);
				this.x25519KeyPair = xdhGen.generateKeyPair();

				/*
				 * Get the client's ephemeral public key in the little endian wire format.
				 */
				KeyFactory xdhKeyf = KeyFactory.getInstance("XDH");
				Class xecPubKeySpecClazz = Class.forName("java.security.spec.XECPublicKeySpec");
				if (null == xecPubKeySpecClazz) {
					throw new TlsException("Class XECPublicKeySpec required for X25519 or X448 as TLS client not found.");
				}

				KeySpec myKeySpec = xdhKeyf.getKeySpec(this.x25519KeyPair.getPublic(), xecPubKeySpecClazz);

				Method getUMethod = xecPubKeySpecClazz.getMethod("getU");
				if (null == getUMethod) {
					throw new TlsException("Method XECPublicKeySpec.getU() required for X25519 or X448 as TLS client not found.");
				}

				BigInteger clientPkU = (BigInteger) getUMethod.invoke(myKeySpec);
				if (null == clientPkU) {
					throw new TlsException("The client's XECPublicKeySpec.getU() required for X25519 or X448 as TLS client returned null.");
				}

				// The u coordinate is passed through fitToLength to 32 bytes and reversed into
				// little-endian wire order.
				byte[] xdhKey = ArrayUtils.fitToLength(clientPkU.toByteArray(), useX25519 ? 32 : 56);

				xdhKey = ArrayUtils.reverseBytes(xdhKey);

				if (useX25519) {
					x25519Key = xdhKey;
				} else {
					x448Key = xdhKey;
				}

			} catch (Exception e) {
				/*
				 * X25519 is optional here.
				 */
				Logger.logWarning("XDH ephemeral key generation for TLS 1.3 client hello only available with JDK 11 or higher: "
						+ e.getMessage());
			}

			try {
				this.ecdhP256Key = new P256Curve().generateKeyPair(this.secureRandom);
			} catch (Exception e) {
				throw new TlsException("Could not generate an ephemeral secp256r1 key for TLS 1.3 client hello: "
						+ e.getMessage());
			}

			try {
				this.ecdhP384Key = new P384Curve().generateKeyPair(this.secureRandom);
			} catch (Exception e) {
				throw new TlsException("Could not generate an ephemeral secp384r1 key for TLS 1.3 client hello: "
						+ e.getMessage());
			}

		} else {
			// Below TLS 1.3 no key share is sent, and clearing these prevents an earlier share
			// from being reused.
			this.ecdhP256Key = null;
			this.ecdhP384Key = null;
			this.x25519KeyPair = null;
		}

		this.clientHello = new ClientHelloMessage(version, useTls13, clientRandom, this.legacySessionId, suites, this.ecdhP256Key == null ? null
				: this.ecdhP256Key.getPublicKey(), this.ecdhP384Key == null ? null : this.ecdhP384Key
						.getPublicKey(), x25519Key, x448Key, serverName);

		ByteArrayOutputStream clientHelloMessage = new ByteArrayOutputStream();
		this.clientHello.writeClientHello(clientHelloMessage);
		byte[] chm = clientHelloMessage.toByteArray();
		// On the client the ClientHello enters the transcript right away, unlike on the server.
		this.handshakeMessages.write(chm);

		this.connection.writeRecord(chm, 22);
		// Only a ServerHello is accepted in this state.
		this.state = CLIENT_HELLO_SENT;
	}

	/**
	 * CLIENT side: client sends his certificate chain (possibly empty), before TLS 1.3 followed by
	 * the ClientKeyExchange, then the CertificateVerify if a certificate was sent.
	 */
	private void sendClientCertificate(byte[] requestContext, boolean useTls13) throws TlsException,
			IOException {
		// certs stays null without credentials or permission, and an empty Certificate message is
		// then sent.
		X509Cert[] certs = null;

		if (null == this.clientCredentials) {
			Logger.logInfo("TLS server requested client auth, but no client cert is available here.");
		} else if (this.clientAuthAllowed == false) {
			Logger.logInfo("TLS server requested client auth, but client auth not allowed by us.");
		} else {
			Logger.logInfo("TLS server requested client auth.");
			certs = this.clientCredentials.getCertificates();
		}

		CertificateMessage certificate = new CertificateMessage(certs, requestContext, useTls13);

		ByteArrayOutputStream clientCertMsg = new ByteArrayOutputStream();
		certificate.writeTo(clientCertMsg);
		byte[] certificateMessage = clientCertMsg.toByteArray();

		this.handshakeMessages.write(certificateMessage);
		this.connection.writeRecord(certificateMessage, 22);

		// Below TLS 1.3 the order is Certificate, ClientKeyExchange, pending keys,
		// CertificateVerify, ChangeCipherSpec, Finished. Under TLS 1.3 only Certificate and
		// CertificateVerify go out here; the caller sends Finished.
		if (!useTls13) {
			sendClientKeyExchange();
			deriveKeys(true);
		}

		if (null != certs) {
			Logger.logInfo("TLS server requested client auth. Will authenticate as "
					+ certs[0].getDnsNamesString() + ".");

			sendCertificateVerify(this.clientCredentials, false, useTls13);
		}

		if (!useTls13) {
			this.connection.sendChangeCipherSpec();
			sendFinished(useTls13);
		}
	}

	/**
	 * Client: sends ClientKeyExchange message with encrypted premaster secret (RSA) or with the
	 * client's ephemeral key (ECDHE), and computes the premaster secret.
	 */
	private final void sendClientKeyExchange() throws TlsException, IOException {
		KeyExchangeMessage keyExchange;

		// ECDHE suites use XDH when the ServerKeyExchange carried an XDH key, else the server's EC
		// point; other suites send an RSA-encrypted premaster secret.
		boolean isEcdhHandshake = AeadCipherBase.isEcdheSuite(this.cipherSuite);

		if (isEcdhHandshake) {
			if (null != serverXdhKey) {

				try {
					KeyFactory xdhKeyf = KeyFactory.getInstance("XDH");

					/*
					 * The wire format is little endian.
					 */
					BigInteger xdhPubKey = new BigInteger(1, ArrayUtils
							.reverseBytes(serverXdhKey));

					KeySpec xdhPublicSpec;
					try {
						Class<?> namedParamSpecClazz = Class
								.forName("java.security.spec.NamedParameterSpec");
						if (null == namedParamSpecClazz) {
							throw new TlsException("Class NamedParameterSpec required for X25519 or X448 as TLS client not found.");
						}

						Constructor<?> namedParamSpecConstr = namedParamSpecClazz
								.getConstructor(String.class);
						if (null == namedParamSpecConstr) {
							throw new TlsException("Constructor for NamedParameterSpec required for X25519 or X448 as TLS client not found.");
						}

						Object namedParamSpecInstance = namedParamSpecConstr
								.newInstance(serverXdhKey.length == 32 ? "X25519" : "X448");

						Class xecPubKeySpecClazz = Class
								.forName("java.security.spec.XECPublicKeySpec");
						if (null == xecPubKeySpecClazz) {
							throw new TlsException("Class XECPublicKeySpec required for X25519 or X448 as TLS client not found.");
						}

						Constructor<?> xecPubKeySpecConstr = xecPubKeySpecClazz
								.getConstructor(AlgorithmParameterSpec.class, BigInteger.class);
						if (null == xecPubKeySpecConstr) {
							throw new TlsException("Constructor for XECPublicKeySpec required for X25519 or X448 as TLS client not found.");
						}

						xdhPublicSpec = (KeySpec) xecPubKeySpecConstr.newInstance(
								namedParamSpecInstance, xdhPubKey);

					} catch (Exception e) {
						Logger.logException(e);
						throw new TlsException("X25519 or X448 only available with JDK 11 or higher: "
								+ e.getMessage());
					}

					PublicKey xdhServerKey = xdhKeyf.generatePublic(xdhPublicSpec);

					/*
					 * The client's ephemeral key pair.
					 */
					boolean useX25519 = true;

					KeyPairGenerator xdhGen = KeyPairGenerator.getInstance("XDH");
					xdhGen.initialize(useX25519 ? 255 : 448);
					KeyPair xdhClientKeyPair = xdhGen.generateKeyPair();

					Class xecPubKeySpecClazz2 = Class
							.forName("java.security.spec.XECPublicKeySpec");
					if (null == xecPubKeySpecClazz2) {
						throw new TlsException("Class XECPublicKeySpec required for X25519 or X448 as TLS client not found.");
					}

					KeySpec xdhclientSpec = xdhKeyf.getKeySpec(xdhClientKeyPair.getPublic(),
							xecPubKeySpecClazz2);

					Method getUMethod2 = xecPubKeySpecClazz2.getMethod("getU");
					if (null == getUMethod2) {
						throw new TlsException("Method XECPublicKeySpec.getU() required for X25519 or X448 as TLS client not found.");
					}

					BigInteger xdhClientPubKeyU = (BigInteger) getUMethod2
							.invoke(xdhclientSpec);

					if (null == xdhClientPubKeyU) {
						throw new TlsException("The client's XECPublicKeySpec.getU() required for X25519 or X448 as TLS client returned null.");
					}

					byte[] clientX25519Key = null, clientX448Key = null;

					/*
					 * Convert into the little endian wire format.
					 */
					byte[] xdhClientSpecKey = ArrayUtils.fitToLength(xdhClientPubKeyU
							.toByteArray(), useX25519 ? 32 : 56);
					xdhClientSpecKey = ArrayUtils.reverseBytes(xdhClientSpecKey);

					if (useX25519) {
						clientX25519Key = xdhClientSpecKey;
					} else {
						clientX448Key = xdhClientSpecKey;
					}

					KeyAgreement x25519KeyAgreement = KeyAgreement.getInstance("XDH");
					x25519KeyAgreement.init(xdhClientKeyPair.getPrivate());
					x25519KeyAgreement.doPhase(xdhServerKey, true);

					byte[] x25519SecretData = x25519KeyAgreement.generateSecret();
					this.preMasterSecret = x25519SecretData;

					keyExchange = new KeyExchangeMessage(null, clientX25519Key, clientX448Key);

				} catch (Exception e) {
					this.connection.writeRecord(TlsAlert.encodeAlert(40, 2), 21);
					throw new TlsException("XDH key agreement on client side for TLS 1.2 failed: "
							+ e.getMessage());
				}

			} else {
				// An ECDHE suite without a verified server EC point is refused.
				if (null == serverEcPublicKey256 && null == serverEcPublicKey384) {
					this.connection.writeRecord(TlsAlert.encodeAlert(40, 2), 21);
					throw new TlsException("Server chose an ECDH cipher suite but did not send a server key exchange message for curve secp256r1 nor secp384r1.");
				}

				EcPrivateKey ephemeralClientKey;
				try {
					/*
					 * Create a random ephemeral key pair and compute the shared secret using ECDH
					 */
					EcParameters ephSharedDh;

					// A fresh key pair on the server's curve is used, with secp256r1 taking
					// precedence over secp384r1.
					if (null != serverEcPublicKey256) {
						ephemeralClientKey = serverEcPublicKey256.getCurve().generateKeyPair(this.secureRandom);
						ephSharedDh = serverEcPublicKey256.getCurve().multiplyPoint(ephemeralClientKey.getPrivateValue(), this.serverEcPublicKey256);

					} else {
						ephemeralClientKey = serverEcPublicKey384.getCurve().generateKeyPair(this.secureRandom);
						ephSharedDh = serverEcPublicKey384.getCurve().multiplyPoint(ephemeralClientKey.getPrivateValue(), this.serverEcPublicKey384);
					}

					this.preMasterSecret = ephSharedDh.getXBytes();

				} catch (Exception e) {
					this.connection.writeRecord(TlsAlert.encodeAlert(40, 2), 21);
					throw new TlsException("ECDH key agreement on client side failed: " + e.getMessage());
				}

				keyExchange = new KeyExchangeMessage(ephemeralClientKey.getPublicKey(), null, null);
			}

		} else {
			byte[] keyData = new byte[46];
			try {
				this.secureRandom.nextBytes(keyData);
			} catch (Exception e) {
				throw new TlsException("Could not get random numbers for client random: " + e);
			}

			/*
			 * The premaster secret is RSA encrypted with the server's certificate key.
			 */
			keyExchange = new KeyExchangeMessage(keyData, peerCertificates[0], this.connection.getMaxVersion());
		}

		ByteArrayOutputStream clientKeyExchangeMessage = new ByteArrayOutputStream();
		keyExchange.writeTo(clientKeyExchangeMessage);
		byte[] ckem = clientKeyExchangeMessage.toByteArray();

		// For RSA the premaster secret is read from the message after encoding.
		if (!isEcdhHandshake) {
			this.preMasterSecret = keyExchange.getPreMasterSecret();
		}

		this.handshakeMessages.write(ckem);
		this.connection.writeRecord(ckem, 22);
	}

	/**
	 * Builds the signed content: 64 bytes of 32, the context string, one zero byte, then the
	 * transcript hash. Example: 64 + 33 + 1 + 32 = 130 bytes with a 32-byte hash. reset() discards
	 * the state the caller left in sha.
	 */
	private static byte[] tls13CertificateVerifyData(HashAlgorithm sha, boolean serverSide, byte[] handshakeHash) {
		sha.reset();
		byte[] octets64 = new byte[64];
		Arrays.fill(octets64, (byte) 32);
		sha.update(octets64);

		/*
		 * The separating context string after the 64 * 0x20 bytes.
		 */
		String context = serverSide ? "TLS 1.3, server CertificateVerify" : "TLS 1.3, client CertificateVerify";
		sha.update(context.getBytes(StandardCharsets.UTF_8));
		sha.update(new byte[1]);

		sha.update(handshakeHash);
		return sha.doFinal();
	}

	/**
	 * Signs the handshake messages with my private key and sends the CertificateVerify message.
	 */
	private final void sendCertificateVerify(Authentication authentication, boolean serverSide, boolean showTls13Data)
			throws TlsException, IOException {

		// The hash depends on the mode: TLS 1.3 uses the suite digest wrapped by
		// tls13CertificateVerifyData; above version 2 it is DigestCalculator when
		// requiresSignature is true, otherwise Sha256Digest; below that, ECC is refused and RSA
		// signs MD5 followed by the 20-byte DigestCalculator result.
		boolean useSha256PssSig = 2 < this.connection.getRecordVersion();
		int modulusLength = authentication.getCertificates()[0].getRsaModulusLength();

		byte[] verify = this.handshakeMessages.toByteArray();

		byte[] verifyData;
		boolean needsRsaBt = false;
		HashAlgorithm sha3 = null;
		Tls13AeadCipher tlsCipher = null;

		if (showTls13Data) {
			tlsCipher = selectTls13Cipher();
			sha3 = tlsCipher.getDigest().copy();
			sha3.update(verify);
			verifyData = tls13CertificateVerifyData(sha3, serverSide, sha3.doFinal());
			needsRsaBt = !authentication.requiresSignature();

		} else if (useSha256PssSig) {
			if (authentication.requiresSignature()) {
				sha3 = new DigestCalculator();
				sha3.update(verify);
				verifyData = sha3.doFinal();
			} else {
				sha3 = new Sha256Digest();
				sha3.update(verify);
				verifyData = sha3.doFinal();
			}

		} else if (authentication.requiresSignature()) {
			throw new TlsException("TLS authentication using an ECC key only works with at least TLS 1.2");

		} else {
			MD5Digest md5 = new MD5Digest();
			md5.update(verify);
			verifyData = md5.doFinal();

			DigestCalculator sha1b = new DigestCalculator();
			sha1b.update(verify);
			byte[] sha = sha1b.doFinal();

			byte[] sign = new byte[16 + 20];
			System.arraycopy(verifyData, 0, sign, 0, 16);
			System.arraycopy(sha, 0, sign, 16, 20);
			verifyData = sign;
		}

		// The flag passed last is true only for TLS 1.3 with an RSA key.
		byte[] signature = authentication.calculateSignature(verifyData, sha3, needsRsaBt);

		// For RSA keys one leading byte is stripped when the result is longer than the modulus
		// length.
		if (!authentication.requiresSignature() && signature.length > modulusLength) {

			/*
			 * Strip the first byte from the RSA result.
			 */
			byte[] tmpSign = new byte[modulusLength];
			System.arraycopy(signature, 1, tmpSign, 0, tmpSign.length);
			signature = tmpSign;
		}

		// TLS 1.3 takes the scheme ID from the suite's RSA or ECDSA scheme; otherwise 515 is used
		// when requiresSignature is true and 1025 when it is false.
		int authIdentifier = showTls13Data
				? (!authentication.requiresSignature()
						? tlsCipher.getRsaSignatureScheme()
						: tlsCipher.getEcdsaSignatureScheme())

				: (authentication.requiresSignature() ? 515 : 1025);

		ClientCertificateMessage certVerifyMsg =
				new ClientCertificateMessage(signature, useSha256PssSig, authIdentifier);

		ByteArrayOutputStream clientCertVerifyMsg = new ByteArrayOutputStream();
		certVerifyMsg.writeTo(clientCertVerifyMsg);
		byte[] certVerify = clientCertVerifyMsg.toByteArray();

		this.handshakeMessages.write(certVerify);
		this.connection.writeRecord(certVerify, 22);
		// isFinishedSent reports this flag, and the restart path hands it to putSession.
		this.finishedSent = true;
	}

	/**
	 * Computes the verify data of our own Finished message from the handshake messages and sends
	 * it.
	 */
	private final void sendFinished(boolean showTls13Data) throws TlsException, IOException {
		// The snapshot is taken before our Finished is appended, so it ends with the message
		// before it.
		byte[] verify = this.handshakeMessages.toByteArray();

		int recordVersion = this.connection.getRecordVersion();
		boolean useSha256 = 2 < recordVersion;
		byte[] digest;

		// Above record version 2 the suite digest is used: the active write state under TLS 1.3,
		// the pending one that deriveKeys installed below it. Older versions use MD5 followed by
		// the 20-byte DigestCalculator result, 36 bytes in all.
		if (useSha256) {
			HashAlgorithm hashed = (showTls13Data
					? this.connection.getWriteState()
					: this.connection.getPendingWriteState()).getDigest()
							.copy();

			hashed.update(verify);
			digest = hashed.doFinal();

		} else {
			MD5Digest md5 = new MD5Digest();
			md5.update(verify);
			byte[] md5HashBytes = md5.doFinal();

			DigestCalculator sha1 = new DigestCalculator();
			sha1.update(verify);
			byte[] sha1HashBytes = sha1.doFinal();

			byte[] md5sha1 = new byte[16 + 20];
			System.arraycopy(md5HashBytes, 0, md5sha1, 0, 16);
			System.arraycopy(sha1HashBytes, 0, md5sha1, 16, 20);
			digest = md5sha1;
		}

		byte[] verifyData;
		boolean isServerSide = null != this.sessionCache;

		// TLS 1.3: the HMAC key is expanded from our own handshake traffic secret with label
		// finished. Below 1.3: the PRF of the master secret with our role's label gives 12 bytes.
		if (showTls13Data) {
			HashAlgorithm finishedHashed = this.connection.getWriteState().getDigest().copy();
			byte[] finishedKey = tls13ExpandLabel(finishedHashed,
					isServerSide ? this.serverHandshakeTrafficSecret : this.clientHandshakeTrafficSecret, "finished",
					new byte[0], finishedHashed.getDigestLength());

			Hmac finishedHmac = new Hmac(finishedHashed);
			verifyData = finishedHmac.calculate(digest, finishedKey);

		} else {
			String fin = isServerSide ? "server finished" : "client finished";
			verifyData = tls12Prf(useSha256
					? this.connection.getPendingWriteState().getDigest().copy()
					: null,
					this.masterSecret, fin, digest, 12);
		}

		FinishedMessage finishedFinalMessage = new FinishedMessage(verifyData);

		ByteArrayOutputStream finishedMessage = new ByteArrayOutputStream();
		finishedFinalMessage.encode(finishedMessage);
		byte[] finishedMsg = finishedMessage.toByteArray();

		// Our Finished joins the transcript so the peer's Finished, and any later secret, covers
		// it.
		this.handshakeMessages.write(finishedMsg);
		this.connection.writeRecord(finishedMsg, 22);
	}

	/**
	 * SERVER: sends a new TLS 1.3 session ticket and stores the resumption secret in the session
	 * cache.
	 */
	private final void sendNewSessionTicket(byte[] resumptionMasterSec) throws TlsException,
			IOException {

		// Lifetime is 7200 seconds and the age offset is a random int; the nonce comes from
		// ticketNonce before it is incremented; the ticket identity is 8 random bytes.
		long lifeTimeSeconds = 7200L, ticketAgeAddMs = this.secureRandom
				.nextInt();
		byte[] sessionNonce = ArrayUtils.longToBytes(this.ticketNonce++);
		byte[] sessionTicket = new byte[8];
		this.secureRandom.nextBytes(sessionTicket);

		NewSessionTicketMessage newTicketMsg =
				new NewSessionTicketMessage(lifeTimeSeconds, ticketAgeAddMs, sessionNonce, sessionTicket, -1L);

		ByteArrayOutputStream ticketStream = new ByteArrayOutputStream();
		newTicketMsg.encode(ticketStream);
		byte[] newTicketBytes = ticketStream.toByteArray();
		this.connection.writeRecord(newTicketBytes, 22);

		HashAlgorithm ticketDig = this.connection.getWriteState().getDigest().copy();

		// The per-ticket PSK is expanded from the resumption master secret with the nonce as
		// context; it is stored under the identity with the suite and peer chain, which are
		// checked when a client offers it.
		byte[] resumptionSecret = tls13ExpandLabel(ticketDig, resumptionMasterSec, "resumption", sessionNonce,
				ticketDig.getDigestLength());

		this.sessionCache.addSessionTicket(
				new SessionTicketEntry(
						sessionTicket,
						resumptionSecret,
						this.connection.getConnectionState().getSuiteId(),
						this.connection.getCertificateChain()));
	}

	/**
	 * SERVER: receives the premaster secret (RSA encrypted or via ECDH) and derives the keys.
	 */
	private final void processClientKeyExchange(KeyExchangeMessage keyExchangeMsg) throws TlsException,
			IOException {

		// With no server EC key the suite was RSA, so the premaster secret is decrypted; otherwise
		// ECDH on the secp256r1 key when present, else secp384r1.
		if (this.serverEcdhP256 == null && this.serverEcdhP384 == null) {

			this.preMasterSecret = decryptPremasterSecret(keyExchangeMsg.getEncryptedSecret());

		} else {
			try {
				EcParameters clientKeyEcdhe = keyExchangeMsg.getEcdhParams();
				EcPrivateKey myPrivKey = this.serverEcdhP256 == null ? this.serverEcdhP384 : this.serverEcdhP256;

				EcParameters ephSharedDh = myPrivKey.getPublicKey().getCurve().multiplyPoint(
						myPrivKey.getPrivateValue(), clientKeyEcdhe);

				this.preMasterSecret = ephSharedDh.getXBytes();

			} catch (Exception e) {
				this.connection.writeRecord(TlsAlert.encodeAlert(40, 2), 21);
				throw new TlsException("ECDH key agreement with secp256r1 or secp384r1 on server side failed: "
						+ e.getMessage());
			}
		}
		// A new master secret is derived and the keys are set as pending.
		deriveKeys(true);
	}

	/*
	 * Key computation for TLS 1.0 - 1.2; the resulting cipher becomes the pending state.
	 */
	private final void deriveKeys(boolean createMasterSecret) throws TlsException {

		boolean isTls11OrLater = 1 < this.connection.getRecordVersion();
		boolean isTls12OrLater = 2 < this.connection.getRecordVersion();

		// The master-secret seed is client random then server random; the key-expansion seed below
		// reverses the order.
		final byte[] seed = new byte[2 * 32];
		System.arraycopy(this.clientHello.getRandom(), 0, seed, 0, 32);
		System.arraycopy(this.serverRandom, 0, seed, 32, 32);

		AeadCipherBase algo;

		switch (this.cipherSuite) {
			case 47:
				algo = new Aes128CbcSha1Suite();
				break;

			case 49171:
				algo = new EcdheRsaAes128CbcSha();
				break;

			case 49172:
				algo = new EcdheRsaAes256CbcSha();
				break;

			case 49191:
				algo = new EcdheRsaAes128CbcSha256();
				break;

			case 49195:
				algo = new EcdsaAes128GcmSha256Suite();
				break;

			case 49196:
				algo = new EcdsaAes256GcmSha384Suite();
				break;

			case 49199:
				algo = new EcdheRsaAes128GcmSha256Suite();
				break;

			case 49200:
				algo = new EcdheRsaAes256GcmSha384Suite();
				break;

			default:
				throw new TlsException("Unknown server chosen cipher suite " + Integer.toHexString(this.cipherSuite));
		}

		Logger.logTrace("TLS cipher = " + algo);

		if (createMasterSecret) {
			// Only a full handshake derives a new master secret. Resumption passes false and
			// reuses the restored one. Above version 2 the PRF uses the suite digest; otherwise it
			// uses MD5 and DigestCalculator.
			this.masterSecret = tls12Prf(isTls12OrLater ? algo.getDigest().copy() : null, this.preMasterSecret,
					"master secret", seed, 48);
		}

		int ivlen = algo.getIvLength();
		int maclen = algo.getMacKeyLength();
		int keylen = algo.getKeySize();
		final byte[] seed2 = new byte[2 * 32];

		System.arraycopy(this.serverRandom, 0, seed2, 0, 32);
		System.arraycopy(this.clientHello.getRandom(), 0, seed2, 32, 32);

		/*
		 * TLS 1.0 uses an IV from the key block, TLS 1.2 only for AEAD ciphers with a fixed IV.
		 */
		boolean useKeyBlockIv = !(isTls11OrLater && (!isTls12OrLater || algo.getFixedIvLength() <= 0));
		int keyBlockIvLen = useKeyBlockIv ? (isTls12OrLater ? algo.getFixedIvLength() : ivlen) : 0;
		byte[] clientWriteIv = useKeyBlockIv ? new byte[keyBlockIvLen] : null;
		byte[] serverWriteIv = useKeyBlockIv ? new byte[keyBlockIvLen] : null;

		// Example: a TLS 1.0 suite reporting iv 16, key 16 and MAC 20 needs 2 × (16 + 16 + 20) =
		// 104 bytes, split as 20, 20, 16, 16, 16, 16.
		byte[] keyBlock = tls12Prf(isTls12OrLater ? algo.getDigest().copy() : null, this.masterSecret,
				"key expansion", seed2, 2 * (keyBlockIvLen + keylen + (algo.isAead() ? 0 : maclen)));

		/*
		 * In the AEAD case there is no MAC key.
		 */
		byte[] clientWriteMacKey = algo.isAead() ? null : new byte[maclen];
		byte[] serverWriteMacKey = algo.isAead() ? null : new byte[maclen];
		byte[] clientWriteKey = new byte[keylen];
		byte[] serverWriteKey = new byte[keylen];

		int idx = 0;

		/*
		 * Split the key_block (see section 6.3, TLS 1.2 RFC).
		 */
		if (!algo.isAead()) {
			System.arraycopy(keyBlock, idx, clientWriteMacKey, 0, maclen);
			idx += maclen;
			System.arraycopy(keyBlock, idx, serverWriteMacKey, 0, maclen);
			idx += maclen;
		}

		System.arraycopy(keyBlock, idx, clientWriteKey, 0, keylen);
		idx += keylen;
		System.arraycopy(keyBlock, idx, serverWriteKey, 0, keylen);
		idx += keylen;
		if (useKeyBlockIv) {
			System.arraycopy(keyBlock, idx, clientWriteIv, 0, keyBlockIvLen);
			idx += keyBlockIvLen;
			System.arraycopy(keyBlock, idx, serverWriteIv, 0, keyBlockIvLen);
		}

		// The final argument tells the cipher whether it runs on the server side.
		algo.initKeys(
				clientWriteMacKey, serverWriteMacKey, clientWriteKey, serverWriteKey, clientWriteIv,
				serverWriteIv, this.masterSecret, null != this.sessionCache);

		this.connection.setPendingState(algo);
	}

	/**
	 * Computes the verify data the peer's Finished message must contain.
	 */
	private final byte[] computeFinishedVerifyData(boolean showTls13Data) {
		// Mirrors sendFinished with the roles swapped: it uses the peer's traffic secret and
		// label, and must run before the peer's Finished is appended.
		byte[] verify = this.handshakeMessages.toByteArray();

		int recordVersion = this.connection.getRecordVersion();
		boolean useSha256 = 2 < recordVersion;
		byte[] digest;

		if (useSha256) {
			HashAlgorithm hashed = (showTls13Data
					? this.connection.getWriteState()
					: this.connection.getPendingWriteState()).getDigest()
							.copy();

			hashed.update(verify);
			digest = hashed.doFinal();

		} else {
			MD5Digest md5 = new MD5Digest();
			md5.update(verify);
			byte[] md5HashBytes = md5.doFinal();

			DigestCalculator sha1 = new DigestCalculator();
			sha1.update(verify);
			byte[] sha1HashBytes = sha1.doFinal();

			byte[] md5sha1 = new byte[16 + 20];
			System.arraycopy(md5HashBytes, 0, md5sha1, 0, 16);
			System.arraycopy(sha1HashBytes, 0, md5sha1, 16, 20);
			digest = md5sha1;
		}

		byte[] encryptedVerifyData;
		boolean isServerSide = null != this.sessionCache;

		if (showTls13Data) {
			HashAlgorithm finishedHashed = this.connection.getWriteState().getDigest().copy();
			byte[] finishedKey = tls13ExpandLabel(finishedHashed,
					isServerSide ? this.clientHandshakeTrafficSecret : this.serverHandshakeTrafficSecret,
					"finished",
					new byte[0],
					finishedHashed.getDigestLength());

			Hmac finishedHmac = new Hmac(finishedHashed);
			encryptedVerifyData = finishedHmac.calculate(digest, finishedKey);

		} else {
			String fin = isServerSide ? "client finished" : "server finished";
			encryptedVerifyData = tls12Prf(useSha256
					? this.connection.getPendingWriteState().getDigest().copy()
					: null, this.masterSecret, fin, digest, 12);
		}

		return encryptedVerifyData;
	}

	/**
	 * Verifies the peer's CertificateVerify signature over the handshake messages with the first
	 * certificate the peer sent.
	 */
	private final void verifyClientCertificateVerify(ClientCertificateMessage cvm,
			boolean peerIsClient, byte[] handshakeData)
			throws TlsException, IOException {
		// Used for both roles; the transcript is read before this CertificateVerify is appended.
		boolean isTls12 = 2 < this.connection.getRecordVersion();
		boolean useTls13 = this.connection.isTls13Negotiated();

		if (null == this.peerCertificates || this.peerCertificates.length == 0) {
			this.connection.writeRecord(TlsAlert.encodeAlert(51, 2), 21);
			throw new TlsException("client cert verify: no cert");
		}

		X509Cert clientCert = this.peerCertificates[0];
		EcParameters clientCertEcdhParams = clientCert.getEcPublicKey();

		byte[] expectedBytes, handshakeVerify = this.handshakeMessages.toByteArray();

		HashAlgorithm sha4 = null;
		boolean usePss = false;

		// Above version 2 the identifier picks the hash, with each pair of IDs sharing one; the
		// IDs in the 2052–2059 range also switch to PSS. Any other ID ends the handshake with an
		// alert.
		if (isTls12) {
			switch (cvm.getIdentifier()) {
				case 513:
				case 515:
					sha4 = new DigestCalculator();
					break;

				case 1025:
				case 1027:
					sha4 = new Sha256Digest();
					break;

				case 1281:
				case 1283:
					sha4 = new Sha384Digest();
					break;

				case 1537:
				case 1539:
					sha4 = new Sha512Digest();
					break;

				case 2052:
				case 2057:
					usePss = true;
					sha4 = new Sha256Digest();
					break;

				case 2053:
				case 2058:
					usePss = true;
					sha4 = new Sha384Digest();
					break;

				case 2054:
				case 2059:
					usePss = true;
					sha4 = new Sha512Digest();
					break;

				default:
					this.connection.writeRecord(TlsAlert.encodeAlert(51, 2), 21);
					throw new TlsException("Client cert verify: Client chose an algorithm not advertised in the CertificateRequest message "
							+ Integer.toHexString(cvm.getIdentifier()));
			}

			// Under TLS 1.3 the transcript is hashed with the suite digest; the scheme's hash
			// still wraps it below.
			HashAlgorithm handshakeHashed = useTls13 ? selectTls13Cipher().getDigest()
					.copy() : sha4;

			handshakeHashed.update(handshakeVerify);
			expectedBytes = handshakeHashed.doFinal();

		} else {
			// Below version 3, EC certificates check the 20-byte DigestCalculator hash; RSA ones
			// check MD5 followed by that hash.
			DigestCalculator sha1 = new DigestCalculator();
			sha1.update(handshakeVerify);
			byte[] handshakeHash = sha1.doFinal();

			if (clientCertEcdhParams != null) {
				expectedBytes = handshakeHash;

			} else {
				MD5Digest md5 = new MD5Digest();
				md5.update(handshakeVerify);
				byte[] handshakeHashMd5 = md5.doFinal();

				expectedBytes = new byte[16 + 20];
				System.arraycopy(handshakeHashMd5, 0, expectedBytes, 0, 16);
				System.arraycopy(handshakeHash, 0, expectedBytes, 16, 20);
			}
		}

		// peerIsClient selects the client context string, so the server's signature is checked
		// with the server string.
		if (useTls13) {
			expectedBytes = tls13CertificateVerifyData(sha4.copy(), !peerIsClient, expectedBytes);
		}

		byte[] signBytes = cvm.getKeyBytes();

		boolean valid;

		// RSA is checked either with PSS or by raising the signature to the exponent and
		// extracting the PKCS#1 digest for comparison.
		if (clientCertEcdhParams == null) {
			BigInteger exponent = new BigInteger(1, clientCert.getRsaPublicExponent());
			BigInteger modulus = new BigInteger(1, clientCert.getRsaModulus());

			if (usePss) {
				RsaPublicKey pubK = new RsaPublicKey(modulus, exponent);
				valid = RsaSignatureAlgorithm.verify(signBytes, expectedBytes, sha4.getDigestLength(), sha4.getOid(), pubK);

			} else {
				byte[] decrypted = new BigInteger(1, signBytes).modPow(exponent, modulus).toByteArray();

				byte[] bytesData;
				try {
					bytesData = RsaPadding.extractDigestBytes(decrypted, isTls12, sha4 == null
							? null : sha4.getOid());

				} catch (ParseException e) {
					this.connection.writeRecord(TlsAlert.encodeAlert(51, 2), 21);
					throw new TlsException("Client RSA cert verify = " + HexUtil.toHex(decrypted));
				}
				valid = Arrays.equals(expectedBytes, bytesData);
			}

			if (!valid) {
				this.connection.writeRecord(TlsAlert.encodeAlert(51, 2), 21);
				throw new TlsException("TLS Certificate verification failed with algorithm="
						+ Integer.toHexString(cvm.getIdentifier()));
			}

		} else {
			try {
				Sequence derData = (Sequence) DerParser.parseDer(signBytes);
				EcdsaVerifier verValidator = new EcdsaVerifier(clientCert
						.getEcPublicKey().getCurve());
				valid = verValidator.verify(derData, expectedBytes, clientCertEcdhParams);

			} catch (ParseException e) {
				this.connection.writeRecord(TlsAlert.encodeAlert(51, 2), 21);
				throw new TlsException("Client ECDSA cert verify could not be checked: " + e.getMessage());
			}

			if (!valid) {
				this.connection.writeRecord(TlsAlert.encodeAlert(51, 2), 21);
				throw new TlsException("Client ECDSA cert verify: wrong hash. Alg="
						+ cvm.getIdentifier());
			}
		}

		// The message joins the transcript only after it verifies, so a later Finished covers it.
		this.handshakeMessages.write(handshakeData);
	}

	/**
	 * Computes the expected verify data and checks it against the peer's Finished message. The
	 * TLS 1.3 server then sends its session tickets.
	 */
	private final void verifyFinished(FinishedMessage fm, boolean sendTickets, byte[] handshakeData)
			throws TlsException, IOException {

		// The expected value is computed before the peer's Finished is appended, then compared.
		boolean useTls13 = this.connection.isTls13Negotiated();
		byte[] encryptedVerifyData = computeFinishedVerifyData(useTls13);

		this.handshakeMessages.write(handshakeData);

		if (Arrays.equals(encryptedVerifyData, fm.getVerifyData())) {
			Logger.logTrace("Peer's finished msg is ok. The current session is "
					+ (this.resumed ? "reused." : "new."));

			// On a TLS 1.3 server, reads switch to the pending application keys, the resumption
			// secret covers the transcript through the client's Finished, and six tickets are
			// sent. Clients pass false.
			if (useTls13 && sendTickets) {

				this.connection.activatePendingReadState();
				byte[] resumptionMasterSecret = resumptionMasterSecret(selectTls13Cipher());

				for (int sessionCount = 0; sessionCount < 6; ++sessionCount) {
					sendNewSessionTicket(resumptionMasterSecret);
				}
			}

		} else {
			throw new TlsException("Peer's finished msg contains wrong verify data.");
		}
	}

	/**
	 * CLIENT: verifies the signature of the server key exchange message with the server's
	 * certificate and the client's and server's randoms.
	 */
	private final void verifyServerKeyExchange(ServerKeyExchange serverKeyExchange) throws TlsException,
			IOException {
		// A server certificate must be present, because the signature is checked against its first
		// certificate.
		if (null == this.peerCertificates || this.peerCertificates.length < 1 || null == this.peerCertificates[0]) {
			throw new NullPointerException("No server cert available to verify the ServerKeyExchange message.");
		}

		boolean isTls12 = 2 < this.connection.getRecordVersion();

		byte[] signedHash;

		try {
			signedHash = serverKeyExchange.computeHash(this.clientHello.getRandom(), this.serverRandom);

		} catch (TlsException e) {
			this.connection.writeRecord(TlsAlert.encodeAlert(51, 2), 21);
			throw e;
		}

		byte[] bytesData, sign = serverKeyExchange.getSignature();
		X509Cert serverCert = this.peerCertificates[0];
		EcParameters serverCertEcdhParams = serverCert.getEcPublicKey();

		boolean valid;
		if (serverCertEcdhParams != null) {
			try {
				Sequence derData = (Sequence) DerParser.parseDer(sign);
				EcdsaVerifier verValidator = new EcdsaVerifier(serverCertEcdhParams.getCurve());
				valid = verValidator.verify(derData, signedHash, serverCertEcdhParams);
			} catch (Exception e) {
				Logger.logException(e);
				this.connection.writeRecord(TlsAlert.encodeAlert(51, 2), 21);
				throw new TlsException("Client ECDSA server key exchange verification = " + HexUtil
						.toHex(sign));
			}

		} else {
			BigInteger exponent = new BigInteger(1, serverCert.getRsaPublicExponent());
			BigInteger modulus = new BigInteger(1, serverCert.getRsaModulus());

			// RSA signatures below version 3, or not marked PSS, are checked by PKCS#1 digest
			// extraction; PSS ones go to RsaSignatureAlgorithm.
			if (!isTls12 || !serverKeyExchange.isPssSignature()) {

				BigInteger bits = (new BigInteger(1, sign)).modPow(exponent, modulus);
				byte[] decryptedSign = bits.toByteArray();

				try {
					bytesData = RsaPadding.extractDigestBytes(decryptedSign, isTls12, isTls12 ? serverKeyExchange
							.createHash().getOid()
							: null);

				} catch (ParseException e) {
					this.connection.writeRecord(TlsAlert.encodeAlert(51, 2), 21);
					throw new TlsException("Client RSA server key exchange verification = " + HexUtil
							.toHex(decryptedSign));
				}
				valid = Arrays.equals(signedHash, bytesData);

			} else {
				RsaPublicKey pubK = new RsaPublicKey(modulus, exponent);
				HashAlgorithm hash = serverKeyExchange.createHash();
				valid = RsaSignatureAlgorithm.verify(sign, signedHash, hash.getDigestLength(), hash.getOid(), pubK);
			}
		}
		// The ephemeral keys are stored only after a valid signature, which sendClientKeyExchange
		// relies on.
		if (valid) {
			this.serverEcPublicKey256 = serverKeyExchange.getP256Params();
			this.serverEcPublicKey384 = serverKeyExchange.getP384Params();
			this.serverXdhKey = serverKeyExchange.getKeyShare();

		} else {
			this.connection.writeRecord(TlsAlert.encodeAlert(51, 2), 21);
			throw new TlsException("Client server key exchange verification failed with algorithm="
					+ Integer.toHexString(serverKeyExchange.getSignatureAlgorithm()));
		}
	}

	/**
	 * TLS 1.3 HKDF-Expand-Label.
	 */
	private static byte[] tls13ExpandLabel(HashAlgorithm hash, byte[] secret, String label, byte[] context, int length) {
		// Builds the HkdfLabel: 2-byte length, 1-byte label length, tls13 plus label, 1-byte
		// context length, context. Example: key, empty context, length 16 gives 00 10 09, tls13
		// key, 00, 13 bytes in all.
		byte[] labelBytes = ("tls13 " + label).getBytes(StandardCharsets.UTF_8);
		byte[] hkdfLabel = new byte[3 + labelBytes.length + 1 + context.length];
		hkdfLabel[0] = (byte) (length >> 8 & 0xff);
		hkdfLabel[1] = (byte) (length & 0xff);
		hkdfLabel[2] = (byte) (labelBytes.length & 0xff);
		System.arraycopy(labelBytes, 0, hkdfLabel, 3, labelBytes.length);
		hkdfLabel[3 + labelBytes.length] = (byte) (context.length & 0xff);
		System.arraycopy(context, 0, hkdfLabel, 4 + labelBytes.length, context.length);
		return Hkdf.expand(hash, secret, hkdfLabel, length);
	}

	/**
	 * TLS 1.3 Derive-Secret with the hash of the given messages.
	 */
	private static byte[] deriveSecret(HashAlgorithm hash, byte[] secret, String label, byte[] messages) {
		// The hash is copied so the caller's instance stays unused; the transcript hash is both
		// the context and the output length.
		HashAlgorithm messagesHash = hash.copy();
		messagesHash.update(messages);
		byte[] transcriptHash = messagesHash.doFinal();
		return tls13ExpandLabel(hash, secret, label, transcriptHash, transcriptHash.length);
	}

	private final Tls13AeadCipher selectTls13Cipher() throws TlsException {
		// Only 4865 and 4866 map to a TLS 1.3 cipher, and a new instance is returned each time;
		// the TLS 1.3 helpers therefore need cipherSuite set first.
		switch (this.cipherSuite) {
			case 4865:
				return new Tls13Aes128GcmSha256();
			case 4866:
				return new Tls13Aes256GcmSha384();
			default:
				throw new TlsException("Unknown TLS 1.3 server chosen cipher suite " + this.cipherSuite);
		}
	}

	/**
	 * Computes the early secret from the PSK (or zeros), stores the resumption binder key and
	 * returns the handshake secret extracted with the ECDHE shared secret.
	 */
	private final byte[] computeEarlySecret(byte[] psk, byte[] sharedSecret) throws TlsException {
		Tls13AeadCipher cipher = selectTls13Cipher();
		Logger.logTrace("TLS 1.3 cipher = " + cipher);
		HashAlgorithm hash = cipher.getDigest().copy();
		byte[] zeros = new byte[hash.getDigestLength()];
		// The salt is zeros of hash length, and the key is the PSK or zeros. The binder key and
		// the derived value both hash an empty message list; the ECDHE secret, or zeros, is then
		// extracted into the handshake secret.
		byte[] earlySecret = Hkdf.extract(hash, zeros, psk == null ? zeros : psk);
		this.resumptionBinderKey = deriveSecret(hash, earlySecret, "res binder", new byte[0]);
		return Hkdf.extract(hash, deriveSecret(hash, earlySecret, "derived", new byte[0]),
				sharedSecret == null ? zeros : sharedSecret);
	}

	/**
	 * Derives the handshake traffic secrets and the master secret from the handshake secret.
	 */
	private final Tls13AeadCipher deriveHandshakeSecrets(byte[] handshakeSecret) throws TlsException {
		Tls13AeadCipher cipher = selectTls13Cipher();
		HashAlgorithm hash = cipher.getDigest().copy();
		byte[] zeros = new byte[hash.getDigestLength()];
		// The transcript must end at the ServerHello, or at the HelloRetryRequest path's second
		// ServerHello, when this is called.
		byte[] messages = this.handshakeMessages.toByteArray();
		this.clientHandshakeTrafficSecret = deriveSecret(hash, handshakeSecret, "c hs traffic", messages);
		this.serverHandshakeTrafficSecret = deriveSecret(hash, handshakeSecret, "s hs traffic", messages);
		// The master secret is extracted from the derived value with an all-zero input key.
		this.masterSecret = Hkdf.extract(hash, deriveSecret(hash, handshakeSecret, "derived", new byte[0]), zeros);
		return cipher;
	}

	private final void deriveApplicationSecrets(Tls13AeadCipher cipher) {
		HashAlgorithm hash = cipher.getDigest().copy();
		// The caller must invoke this while the transcript ends at the server's Finished.
		byte[] messages = this.handshakeMessages.toByteArray();
		this.clientAppTrafficSecret = deriveSecret(hash, this.masterSecret, "c ap traffic", messages);
		this.serverAppTrafficSecret = deriveSecret(hash, this.masterSecret, "s ap traffic", messages);
	}

	private final byte[] resumptionMasterSecret(AeadCipherBase cipher) {
		HashAlgorithm hash = cipher.getDigest().copy();
		// Called after the client's Finished is in the transcript, so the secret covers it.
		byte[] messages = this.handshakeMessages.toByteArray();
		return deriveSecret(hash, this.masterSecret, "res master", messages);
	}

	/**
	 * Initializes the TLS 1.3 cipher with the handshake or application traffic keys and either
	 * activates it at once or sets it pending.
	 */
	private final void activateTls13Keys(Tls13AeadCipher cipher, boolean applicationKeys, boolean activateNow)
			throws TlsException {
		// TLS 1.3 needs no MAC keys. Keys and IVs are expanded from the application or handshake
		// traffic secrets; the IV length is the cipher's default nonce length.
		int keyLength = cipher.getKeySize();
		int ivLength = Tls13AeadCipher.getDefaultNonceLength();
		byte[] clientMacKey = null;
		byte[] serverMacKey = null;
		HashAlgorithm hash = cipher.getDigest().copy();
		cipher.initKeys(clientMacKey, serverMacKey,
				tls13ExpandLabel(hash, applicationKeys ? this.clientAppTrafficSecret : this.clientHandshakeTrafficSecret,
						"key", new byte[0], keyLength),
				tls13ExpandLabel(hash, applicationKeys ? this.serverAppTrafficSecret : this.serverHandshakeTrafficSecret,
						"key", new byte[0], keyLength),
				tls13ExpandLabel(hash, applicationKeys ? this.clientAppTrafficSecret : this.clientHandshakeTrafficSecret,
						"iv", new byte[0], ivLength),
				tls13ExpandLabel(hash, applicationKeys ? this.serverAppTrafficSecret : this.serverHandshakeTrafficSecret,
						"iv", new byte[0], ivLength),
				this.masterSecret, null != this.sessionCache);
		// activateNow installs the cipher at once; otherwise it becomes the pending state, to be
		// switched later.
		if (activateNow) {
			this.connection.setActiveState(cipher);
		} else {
			this.connection.setPendingState(cipher);
		}
	}

	public void changeCipherSpec(boolean update) throws TlsException {
		// With update true, the only checks are that a hello exists and the handshake is not yet
		// done.
		if (update) {
			if (null == this.clientHello || isHandshakeDone())
				throw new TlsException("rcvd CHG CIPH in wrong state (" + this.state + "), resume = "
						+ this.resumed);

		} else if (this.state == (this.resumed ? SERVER_HELLO_RECEIVED : CLIENT_FINISHED_SENT)) {
			this.state = SERVER_CHANGE_CIPHER_SPEC_RECEIVED;

		} else {
			// A server accepts it after the client's key exchange in a full handshake, or after
			// its own hello flight when resuming; any other state throws.
			if ((this.resumed || this.state != CLIENT_CERTIFICATE_KEY_EXCHANGE_RECEIVED)
					&& (this.resumed || this.state != CLIENT_KEY_EXCHANGE_RECEIVED)
					&& (!this.resumed || this.state != SERVER_HELLO_SENT))
				throw new TlsException("rcvd CHG CIPH in wrong state (" + this.state + "), resume = "
						+ this.resumed);

			this.state = CLIENT_CHANGE_CIPHER_SPEC_RECEIVED;
		}
	}

	public boolean isHandshakeDone() {
		// True when either role has finished its handshake.
		return this.state == CLIENT_HANDSHAKE_DONE || this.state == SERVER_HANDSHAKE_DONE;
	}

	public byte[] getSessionId() {
		return this.sessionId;
	}

	/**
	 * Did we send a CertificateVerify message?
	 */
	public boolean isFinishedSent() {
		return this.finishedSent;
	}

	/**
	 * P_hash expansion of TLS:
	 * 
	 * P_hash(secret, seed) = HMAC_hash(secret, A(1) + seed) + HMAC_hash(secret, A(2) + seed) + ...
	 * where A(0) = seed, A(i) = HMAC_hash(secret, A(i-1)).
	 */
	public static byte[] hmacExpand(byte secret[], byte seed[], int len, Hmac hmacContext) {
		// hashA holds A(i) followed by the seed. Each round adds one MAC output and the last is
		// truncated. Example: len 48, size 20 gives 20, 20 and 8 bytes. The seed is the message
		// and the secret the key.
		final byte[] ae = new byte[len];
		byte[] a = seed;

		int dlen = hmacContext.getMacSize();
		byte[] hashA = new byte[dlen + seed.length];

		System.arraycopy(seed, 0, hashA, hashA.length - seed.length, seed.length);

		for (int i = 0; i < len; i += dlen) {
			a = hmacContext.calculate(a, secret);

			System.arraycopy(a, 0, hashA, 0, dlen);
			System.arraycopy(hmacContext.calculate(hashA, secret), 0, ae, i, Math.min(dlen, len - i));
		}

		return ae;
	}

	/**
	 * P_SHA1 expansion.
	 */
	private final byte[] pSha1(byte s1[], byte s2[], int len) {
		// Uses the shared hmacSha1 instance.
		return hmacExpand(s1, s2, len, this.hmacSha1);
	}

	/**
	 * P_MD5 expansion.
	 */
	private final byte[] pMd5(byte s1[], byte s2[], int len) {
		// Uses the shared hmacMd5 instance.
		return hmacExpand(s1, s2, len, this.hmacMd5);
	}

	/**
	 * P_hash expansion with the given digest.
	 */
	private static byte[] hmacExpandWith(HashAlgorithm hash, byte s1[], byte s2[], int len) {
		// A new Hmac is built over the given digest for each call.
		return hmacExpand(s1, s2, len, new Hmac(hash));
	}

	/**
	 * TLS PRF. Without a digest the TLS 1.0 / 1.1 PRF (P_MD5 XOR P_SHA1 over the two halves of the
	 * secret) is used, else P_hash with the given digest (TLS 1.2).
	 */
	private final byte[] tls12Prf(HashAlgorithm digest, byte[] s, String label, byte[] seed, int len) {

		/*
		 * First half of the secret
		 */
		int aLen = (s.length + 1) / 2;
		final byte[] s1 = new byte[aLen];
		final byte[] s2 = new byte[aLen];

		System.arraycopy(s, 0, s1, 0, aLen);

		/*
		 * Last half of the secret.
		 */
		System.arraycopy(s, s.length - aLen, s2, 0, aLen);

		/*
		 * label + seed
		 */
		String name = label;
		// The label's bytes are prepended to the seed before expansion.
		byte[] l = name.getBytes(StandardCharsets.UTF_8);
		byte[] seed2 = new byte[l.length + seed.length];
		System.arraycopy(l, 0, seed2, 0, l.length);
		System.arraycopy(seed, 0, seed2, l.length, seed.length);

		byte[] ae;

		// Without a digest, the MD5 and SHA-1 expansions of the two halves are XORed byte by byte;
		// with one, the whole secret is expanded once.
		if (null == digest) {
			byte[] md5 = pMd5(s1, seed2, len);
			byte[] sha1 = pSha1(s2, seed2, len);

			for (int i = 0; i < len; i++) {
				sha1[i] ^= md5[i];
			}
			ae = sha1;

		} else {
			ae = hmacExpandWith(digest, s, seed2, len);
		}

		return ae;
	}

	protected byte[] randomBytes(int len) {
		// Returns len new bytes from the shared random source.
		byte[] seed = new byte[len];
		this.secureRandom.nextBytes(seed);
		return seed;
	}
}
