/*
 * Represents a TLS ServerHello handshake message in both directions. The byte-array constructor
 * parses a received message body, whose first two bytes are the version. The field constructor and
 * writeTo build and serialize a message to send. Parsing moves a cursor through the random,
 * session ID, cipher suite and compression byte, then the extension block, and checks each length
 * with requireBytes before reading it. Extensions fill the server name, the TLS 1.3 flag, the key
 * share and the renegotiation info. writeTo builds each extension in its own buffer first, so the
 * total length is known before the header goes out.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class ServerHello extends HandshakeMessage {
	
	/**
	 * The parsed random is compared with this byte for byte. An exact match marks the message as a
	 * HelloRetryRequest, which changes how the key_share extension is read.
	 */
	final static byte[] HELLO_RETRY_RANDOM = {
			(byte)0xcf, 0x21, (byte)0xad, 0x74,
			(byte)0xe5, (byte)0x9a, 0x61, 0x11,
			(byte)0xbe, 0x1d, (byte)0x8c, 0x02, 0x1e, 0x65, (byte)0xb8, (byte)0x91,
			(byte)0xc2, (byte)0xa2, 0x11, 0x16,
			0x7a, (byte)0xbb, (byte)0x8c, 0x5e,
			0x07, (byte)0x9e, 0x09, (byte)0xe2, (byte)0xc8, (byte)0xa8, 0x33, (byte)0x9c };
	
	private int protocolVersion;
	private byte[] serverRandom;
	private byte[] sessionId;
	private int cipherSuite;
	private int compressionMethod;
	private byte[] renegotiationInfo;
	/**
	 * Holds raw key bytes only for groups other than 23 and 24, whose keys are kept parsed in
	 * p256Params and p384Params instead.
	 */
	private byte[] keyShare;
	private EcParameters p256Params;
	private EcParameters p384Params;
	private int namedCurve;
	private String serverName;
	private byte[] alpnProtocol;
	private boolean tls13;
	/**
	 * Only the parsing constructor sets this; the sending constructor leaves it false.
	 */
	private boolean helloRetryRequest;

	/**
	 * Index of the accepted pre-shared key identity. When it is null, writeTo emits no
	 * pre_shared_key extension.
	 */
	private Integer selectedPskIdentity;

	/**
	 * Builds a message to send without validating anything. The 32-byte random is checked only
	 * when writeTo runs.
	 */
	public ServerHello(boolean tls13, byte[] serverRandom, byte[] sessionID, int cipherSuite, int protocolVersion,
			EcParameters secp256, EcParameters secp384, byte[] keyShare, int namedCurve,
			String serverName, byte[] alpn, byte[] renegotiationInfo, Integer selectedPskIdentity) {
		this.tls13 = tls13;
		this.serverRandom = serverRandom;
		this.sessionId = sessionID;
		this.cipherSuite = cipherSuite;
		this.protocolVersion = protocolVersion;
		this.p256Params = secp256;
		this.p384Params = secp384;
		this.keyShare = keyShare;
		this.namedCurve = namedCurve;
		this.serverName = serverName;
		this.alpnProtocol = alpn;
		this.renegotiationInfo = renegotiationInfo;
		this.selectedPskIdentity = selectedPskIdentity;
	}
	
	/**
	 * Parses a received message. The minimum of 38 bytes is the fixed part with an empty session
	 * ID: 2 bytes of version, 32 of random, 1 of session ID length, 2 of cipher suite and 1 of
	 * compression.
	 */
	public ServerHello(byte[] serverRandom) throws TlsException {
		if ((null == serverRandom) || (serverRandom.length < 38))
			throw new TlsException("Received TLS server hello is too short.");
		this.protocolVersion = readTlsVersion(serverRandom);
		this.serverRandom = new byte[32];
		System.arraycopy(serverRandom, 2, this.serverRandom, 0, 32);
		this.helloRetryRequest = Arrays.equals(HELLO_RETRY_RANDOM, this.serverRandom);
		// The session ID length is one byte, so at most 255. With a 32-byte ID, the cipher suite
		// sits at offsets 67-68, compression at 69, and extensions start at 70.
		int sessionIdLength = serverRandom[34] & 0xFF ;
		requireBytes(38 + sessionIdLength, serverRandom.length, "session ID");
		if (0 != sessionIdLength) {
			this.sessionId = new byte[sessionIdLength];
			System.arraycopy(serverRandom, 35, this.sessionId, 0, sessionIdLength);
		}
		cipherSuite = ((serverRandom[35 + sessionIdLength] & 0xFF) << 8) | (serverRandom[36 + sessionIdLength] & 0xFF);
		compressionMethod = serverRandom[37 + sessionIdLength] & 0xFF;
		int cursor = 38 + sessionIdLength;
		// Extensions are optional. A message that ends right after the compression byte leaves
		// every extension-derived field at its default.
		if (serverRandom.length > cursor) {
			requireBytes(cursor + 2, serverRandom.length, "extensions length");
			int saneExtensionsLength = ((serverRandom[cursor] & 0xFF) << 8) | (serverRandom[cursor + 1] & 0xFF);
			cursor += 2;
			// From here on, saneExtensionsLength counts the unread bytes of the block. Each pass
			// removes one 4-byte header plus its data. A declared total that does not split into
			// whole extensions ends in a TlsException from requireBytes.
			requireBytes(cursor + saneExtensionsLength, serverRandom.length, "extensions");
			int extensionType, extensionDataLength;
			while (saneExtensionsLength > 0) {
				requireBytes(4, saneExtensionsLength, "extension header");
				extensionType = ((serverRandom[cursor] & 0xFF) << 8) | (serverRandom[cursor + 1] & 0xFF);
				extensionDataLength = ((serverRandom[cursor + 2] & 0xFF) << 8) | (serverRandom[cursor + 3] & 0xFF);
				requireBytes(4 + extensionDataLength, saneExtensionsLength, "extension data");
				switch (extensionType) {
				case 0x0000: // DNS name (RFC 3546)
					// Data of five bytes or fewer is skipped without any check. Otherwise the two
					// bytes after the header give the list length, and entries start at cursor +
					// 6.
					if (extensionDataLength > 5) {
						int serverNamesDataLength = ((serverRandom[cursor + 4] & 0xFF) << 8) | (serverRandom[cursor + 5] & 0xFF);
						requireBytes(2 + serverNamesDataLength, extensionDataLength, "server name list");
						int pos = 0;
						while (pos < serverNamesDataLength) {
							// Each entry is a type byte, a two-byte name length and the name. pos
							// counts bytes into the list, so a 9-byte name advances it by 12.
							byte nameType = serverRandom[cursor + 6 + pos];
							switch (nameType) {
							case 0x00: // host_name
								requireBytes(pos + 3, serverNamesDataLength, "host name length");
								int dnsNameLen = ((serverRandom[cursor + 7 + pos] & 0xFF) << 8) | (serverRandom[cursor + 8 + pos] & 0xFF);
								requireBytes(pos + 3 + dnsNameLen, serverNamesDataLength, "host name");
								byte[] dnsName = new byte[dnsNameLen];
								System.arraycopy(serverRandom, cursor + 9 + pos, dnsName, 0, dnsNameLen);
								try {
									String str = new String(dnsName, StandardCharsets.UTF_8);
									// Only the first host name is kept; later ones are logged and
									// dropped.
									if (null != this.serverName) {
										Logger.logWarning("TLS server hello contains more than one DNS name. Ignoring " + str);
									} else {
										this.serverName = str;
									}
								} catch (Exception ex) {
									throw new TlsException(ex.toString());
								}
								pos += dnsNameLen + 3;
								break;
							// Any name type other than 0 aborts parsing, and the whole message
							// goes into the exception text in hex.
							default:
								throw new TlsException("Unknown name type " + nameType + ". Hello=" + HexUtil.toHex(serverRandom));
							}
						}
					}
					break;
				case 0x002B: // supported_versions (RFC 8446)
					requireBytes(2, extensionDataLength, "supported versions");
					int selectedProtocolVersion = ((serverRandom[cursor + 4] & 0xFF) << 8) | (serverRandom[cursor + 5] & 0xFF);
					// Only 0x0304 changes state. Any other selected version leaves tls13 false,
					// which is where this constructor starts it.
					if (selectedProtocolVersion == 0x0304)
						tls13 = true;
					break;
				case 0x0033: // key_share (RFC 8446)
					requireBytes(2, extensionDataLength, "key share group");
					this.namedCurve = ((serverRandom[cursor + 4] & 0xFF) << 8) | (serverRandom[cursor + 5] & 0xFF);
					switch (namedCurve) {
					// Groups 23, 24, 29 and 30 are accepted. The first two are parsed into
					// EcParameters; the others keep their raw bytes in keyShare.
					case 23: case 24: case 29: case 30:
						break;
					default:
						throw new TlsException("Received TLS 1.3 server hello contains the unsupported ECDH named curve " + namedCurve + ". Only secp256r1, secp384r1, X25519 and X448 are supported.");
					}
					// A HelloRetryRequest carries only the group. For a normal ServerHello the
					// two-byte key length is read at cursor + 6 and the key at cursor + 8.
					if (!helloRetryRequest) {
						requireBytes(4, extensionDataLength, "key share length");
						int keyShareLength = ((serverRandom[cursor + 6] & 0xFF) << 8) | (serverRandom[cursor + 7] & 0xFF);
						requireBytes(4 + keyShareLength, extensionDataLength, "key share");
						byte[] kex = new byte[keyShareLength];
						System.arraycopy(serverRandom, cursor + 8, kex, 0, keyShareLength);
						if (namedCurve == 23) {
							try {
								P256Curve curve = new P256Curve();
								this.p256Params = new EcParameters(curve, kex);
							} catch (Exception ex) {
								throw new TlsException("Received TLS 1.3 server hello contains ECDH parameters which cannot be parsed: " + ex.getMessage());
							}
						} else if (namedCurve == 24) {
							try {
								P384Curve curve = new P384Curve();
								this.p384Params = new EcParameters(curve, kex);
							} catch (Exception ex) {
								throw new TlsException("Received TLS 1.3 server hello contains ECDH parameters which cannot be parsed: " + ex.getMessage());
							}
						} else {
							this.keyShare = kex;
						}
					}
					// falls through to the renegotiation info parsing
				case 0xff01: // renegotiation_info (RFC 5746)
					// The renegotiation_info data is a one-byte length followed by that many
					// bytes, so at most 255 bytes are stored.
					requireBytes(1, extensionDataLength, "renegotiation info length");
					int renegotiationInfoLen = serverRandom[cursor + 4] & 0xFF;
					requireBytes(1 + renegotiationInfoLen, extensionDataLength, "renegotiation info");
					this.renegotiationInfo = new byte[renegotiationInfoLen];
					System.arraycopy(serverRandom, cursor+5, renegotiationInfo, 0, renegotiationInfoLen);
					break;
				// Unrecognized extensions are logged and skipped; the cursor still moves past them
				// below.
				default:
					Logger.logVerbose("Received unknown extension type in TLS server hello: " + extensionType);
				}
				// Cursor and remaining length must move together, both by header plus data.
				// Otherwise the next header would be read from the wrong offset.
				cursor += 4 + extensionDataLength;
				saneExtensionsLength -= extensionDataLength + 4;
			}
		}
	}

	/**
	 * Shared bounds check. It fails when needed is negative or exceeds available, and the message
	 * names the field.
	 */
	private static void requireBytes(int needed, int available, String field) throws TlsException {
		if ((needed < 0) || (needed > available))
			throw new TlsException("Received TLS server hello is malformed: " + field + " exceeds the available data.");
	}

	/**
	 * Writes type 2 and a three-byte length. messageLen starts with the fixed part: for a 32-byte
	 * session ID that is 2 + 32 + 1 + 32 + 2 + 1 = 70, before extensions and their two-byte
	 * prefix.
	 */
	public void writeTo(OutputStream stream) throws IOException, TlsException {
		stream.write(2); // type (server hello)
		// message length
		int messageLen = 2 + 32 + 1 + sessionId.length + 2 + 1;
		byte[] extensions = null;
		// An extension block appears only for TLS 1.3 or when a server name, renegotiation info or
		// ALPN value is set. TLS 1.3 omits server name, ALPN and renegotiation info. Earlier
		// versions omit supported_versions, pre_shared_key and key_share.
		if (tls13 || serverName != null || renegotiationInfo != null || alpnProtocol != null) {
			int extensionsLen = 0;

			// server name
			byte[] serverName = null;
			// server_name is type 0, with data length snLength + 2, list length snLength and one
			// entry. A 9-byte name gives snLength 12, data length 14 and an 18-byte extension.
			if (!tls13 && null != this.serverName) {
				int snLength = 0;
				byte[] serverNameBytes = this.serverName.getBytes(StandardCharsets.UTF_8);
				snLength += (1 + 2) + serverNameBytes.length;
				ByteArrayOutputStream extensiondata = new ByteArrayOutputStream();
				extensiondata.write(0);
				extensiondata.write(0);
				extensiondata.write((snLength + 2 >> 8) & 0xFF);
				extensiondata.write((snLength + 2) & 0xFF);
				extensiondata.write((snLength >> 8) & 0xFF);
				extensiondata.write(snLength & 0xFF);
				extensiondata.write(0); // DNS name type
				extensiondata.write((serverNameBytes.length >> 8) & 0xFF);
				extensiondata.write(serverNameBytes.length & 0xFF);
				extensiondata.write(serverNameBytes);
				serverName = extensiondata.toByteArray();
				extensionsLen += serverName.length;
			}

			// application protocol info (RFC 7301)
			byte[] alpnProtocol = null;
			// ALPN is type 16 with a single protocol, preceded by one length byte. A 2-byte name
			// gives alpnLength 3, data length 5 and a 9-byte extension.
			if (!tls13 && null != this.alpnProtocol) {
				int alpnLength = 1 + this.alpnProtocol.length;
				ByteArrayOutputStream extensiondata = new ByteArrayOutputStream();
				extensiondata.write(0);
				extensiondata.write(16);
				extensiondata.write((alpnLength + 2 >> 8) & 0xFF);
				extensiondata.write((alpnLength + 2) & 0xFF);
				extensiondata.write((alpnLength >> 8) & 0xFF);
				extensiondata.write(alpnLength & 0xFF);
				// ALPN protocol name
				extensiondata.write(this.alpnProtocol.length & 0xFF);
				extensiondata.write(this.alpnProtocol);
				alpnProtocol = extensiondata.toByteArray();
				extensionsLen += alpnProtocol.length;
			}

			// renegotiation info (RFC 5746)
			byte[] renegotiationInfo = null;
			if (!tls13 && null != this.renegotiationInfo) {
				int renegotiationInfoLength = this.renegotiationInfo.length;
				// The inner length field is a single byte, so longer values cannot be encoded. An
				// empty value yields the 5 bytes ff 01 00 01 00.
				if (renegotiationInfoLength > 255)
					throw new TlsException("Renegotiated connection info is too long: " + renegotiationInfoLength);
				ByteArrayOutputStream extensiondata = new ByteArrayOutputStream();
				extensiondata.write(255); // extension type
				extensiondata.write(1); // renegotiation_info
				extensiondata.write((renegotiationInfoLength + 1 >> 8) & 0xFF); // extension data length
				extensiondata.write((renegotiationInfoLength + 1) & 0xFF); // extension data length
				extensiondata.write(renegotiationInfoLength); // renegotiation info length
				extensiondata.write(this.renegotiationInfo);
				renegotiationInfo = extensiondata.toByteArray();
				extensionsLen += renegotiationInfo.length;
			}

			// supported versions (RFC 8446)
			byte[] supportedVersions = null;
			// In a ServerHello this extension holds one selected version, always 0x0304 here.
			if (tls13) {
				ByteArrayOutputStream extensiondata = new ByteArrayOutputStream();
				extensiondata.write(0);
				extensiondata.write(43);
				extensiondata.write(0);
				extensiondata.write(2);
				extensiondata.write(3);
				extensiondata.write(4);
				supportedVersions = extensiondata.toByteArray();
				extensionsLen += supportedVersions.length;
			}

			// Selected pre-shared key identity (RFC 8446)
			byte[] pskData = null;
			// Carries only the two-byte index of the selected identity.
			if (tls13 && null != this.selectedPskIdentity) {
				ByteArrayOutputStream extensiondata = new ByteArrayOutputStream();
				extensiondata.write(0);
				extensiondata.write(41);
				extensiondata.write(0);
				extensiondata.write(2);
				int pskIdentity = selectedPskIdentity;
				extensiondata.write((pskIdentity >> 8) & 0xFF);
				extensiondata.write(pskIdentity & 0xFF);
				pskData = extensiondata.toByteArray();
				extensionsLen += pskData.length;
			}

			// ECDH key share (RFC 8446)
			byte[] keyShareData = null;
			if (tls13) {
				ByteArrayOutputStream extensiondata = new ByteArrayOutputStream();
				extensiondata.write(0);
				extensiondata.write(51);
				// The key comes from p256Params for group 23 and from p384Params for group 24 when
				// they are set, and otherwise from the raw keyShare. With no key, only the group
				// is written and the data length is 2. A 32-byte key gives an entry of 34 bytes, a
				// data length of 36 and a 40-byte extension.
				byte[] keyShare = (namedCurve == 23) && (null != this.p256Params) ? this.p256Params.getEncoded() : (namedCurve == 24) && (null != this.p384Params) ? this.p384Params.getEncoded() : this.keyShare;
				int keyShareLength = null == keyShare ? 0 : keyShare.length;
				int keyShareEntryLength = null == keyShare ? 0 : keyShareLength + 2;
				extensiondata.write((keyShareEntryLength + 2 >> 8) & 0xFF); // extension data length
				extensiondata.write((keyShareEntryLength + 2) & 0xFF); // extension data length
				// key_share_entry data
				extensiondata.write((namedCurve >> 8) & 0xFF); 
				extensiondata.write(namedCurve & 0xFF);
				if (null != keyShare) {
					extensiondata.write((keyShareLength >> 8) & 0xFF);
					extensiondata.write(keyShareLength & 0xFF);
					extensiondata.write(keyShare);
				}
				keyShareData = extensiondata.toByteArray();
				extensionsLen += keyShareData.length;
			}

			// Adds the extensions and their two-byte total-length prefix to the message length.
			messageLen += extensionsLen + 2;
			ByteArrayOutputStream extensionData = new ByteArrayOutputStream();
			extensionData.write((extensionsLen >> 8) & 0xFF);
			extensionData.write(extensionsLen & 0xFF);
			// Extensions go out in this fixed order, with pre_shared_key last even though it was
			// built before key_share.
			if (null != serverName)
				extensionData.write(serverName);
			if (null != alpnProtocol)
				extensionData.write(alpnProtocol);
			if (null != renegotiationInfo)
				extensionData.write(renegotiationInfo);
			if (null != supportedVersions)
				extensionData.write(supportedVersions);
			if (null != keyShareData)
				extensionData.write(keyShareData);
			if (null != pskData)
				extensionData.write(pskData);
			extensions = extensionData.toByteArray();
		}
		stream.write((messageLen >> 16) & 0xFF);
		stream.write((messageLen >> 8) & 0xFF);
		stream.write(messageLen & 0xFF);
		// The major version is always 3. OutputStream.write keeps only the low 8 bits of
		// protocolVersion, which supplies the minor byte.
		stream.write(3); // protocolVersion.major
		stream.write(protocolVersion);
		if ((null == this.serverRandom) || (this.serverRandom.length != 32)) {
			throw new TlsException("serverRandom must be 32 bytes.");
		}
		stream.write(this.serverRandom);
		stream.write((byte)sessionId.length);
		stream.write(sessionId);
		stream.write((cipherSuite >> 8) & 0xFF);
		stream.write(cipherSuite & 0xFF);
		stream.write(0); // no compression
		if (null != extensions) {
			stream.write(extensions);
		}
	}

	public byte[] getServerRandom() {
		return serverRandom;
	}

	public byte[] getSessionId() {
		return sessionId;
	}

	public int getCipherSuite() {
		return cipherSuite;
	}

	public byte[] getRenegotiationInfo() {
		return renegotiationInfo;
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	public boolean isTls13() {
		return tls13;
	}

	public EcParameters getP256Params() {
		return p256Params;
	}

	public EcParameters getP384Params() {
		return p384Params;
	}

	public byte[] getKeyShare() {
		return keyShare;
	}

	/**
	 * True only when a parsed message's random matched HELLO_RETRY_RANDOM.
	 */
	public boolean isHelloRetryRequest() {
		return helloRetryRequest;
	}
}
