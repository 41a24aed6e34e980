/*
 * Models an ECDHE server key exchange message. One constructor parses received bytes into a curve,
 * a public key and a signature; the other holds the server's own curve parameters for sending.
 * encodeParams produces the parameter bytes that both computeHash and writeTo use, so the hashed
 * and the transmitted parameters share one encoding. The tls13 flag decides whether a two-byte
 * signature scheme ID is present, and that ID drives createHash and isPssSignature.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

class ServerKeyExchange extends HandshakeMessage {
	
	private int namedCurve;
	private byte[] keyShare;
	private int signatureAlgorithm;
	private byte[] signature;
	private EcParameters p256Params;
	private EcParameters p384Params;
	private boolean tls13;
	
	/**
	 * Reads the following layout. Byte 0 is the curve type, which must be 3. Bytes 1-2 are the
	 * group and byte 3 the key length, followed by the key. When tls13 is set, a two-byte
	 * signature scheme follows, then a two-byte signature length and the signature. With a 32-byte
	 * key and tls13, the scheme sits at 36-37, the length at 38-39, and the signature starts at
	 * 40.
	 */
	public ServerKeyExchange(byte[] kex, boolean tls13) throws TlsException {
		this.tls13 = tls13;
		requireBytes(4, kex.length, "public key header");
		if (kex[0] != 3)
			throw new TlsException("Received TLS server key exchange message contains the unsupported ECDH curve type " + kex[0] + ". Only named_curve is supported.");
		namedCurve = ((kex[1] & 0xFF) << 8) | (kex[2] & 0xFF);
		switch (namedCurve) {
		case 23: case 24: case 29: case 30:
			break;
		default:
			throw new TlsException("Received TLS server key exchange message contains the unsupported ECDH named curve " + namedCurve + ". Only secp256r1, secp384r1, X25519 and X448 are supported.");
		}
		int publicKeyLength = kex[3] & 0xFF;
		requireBytes(4 + publicKeyLength, kex.length, "public key");
		byte[] unparsedPublicKey = new byte[publicKeyLength];
		System.arraycopy(kex, 4, unparsedPublicKey, 0, publicKeyLength);
		if (namedCurve == 23) {
			try {
				P256Curve curve = new P256Curve();
				this.p256Params = new EcParameters(curve, unparsedPublicKey);
			} catch (Exception ex) {
				throw new TlsException("Received TLS server key exchange message contains secp256r1 ECDH parameters which cannot be parsed: " + ex.getMessage());
			}
		} else if (namedCurve == 24) {
			try {
				P384Curve curve = new P384Curve();
				this.p384Params = new EcParameters(curve, unparsedPublicKey);
			} catch (Exception ex) {
				throw new TlsException("Received TLS server key exchange message contains secp384r1 ECDH parameters which cannot be parsed: " + ex.getMessage());
			}
		} else
			keyShare = unparsedPublicKey;
		int offset = publicKeyLength + 4;
		if (this.tls13) {
			requireBytes(offset + 2, kex.length, "signature algorithm");
			this.signatureAlgorithm = ((kex[offset] & 0xFF) << 8) | (kex[offset + 1] & 0xFF);
			offset += 2;
		} else
			this.signatureAlgorithm = -1;
		requireBytes(offset + 2, kex.length, "signature length");
		int signatureLength = ((kex[offset] & 0xFF) << 8) | (kex[offset + 1] & 0xFF);
		// Signatures longer than 8196 bytes are rejected before the bounds check and the copy.
		if (signatureLength > 8196)
			throw new TlsException("encoded ECDH signature too long");
		requireBytes(offset + 2 + signatureLength, kex.length, "signature");
		signature = new byte[signatureLength];
		System.arraycopy(kex, offset + 2, signature, 0, signatureLength);
	}

	private static void requireBytes(int needed, int available, String field) throws TlsException {
		if ((needed < 0) || (needed > available))
			throw new TlsException("Received TLS server key exchange message is malformed: " + field + " exceeds the available data.");
	}

	/**
	 * Outgoing message. Only the parameters are stored here; the signature arrives through
	 * writeTo, and keyShare stays null.
	 */
	public ServerKeyExchange(EcParameters p256params, EcParameters p384params, int namedCurve, boolean tls13, int signatureAlgorithm) {
		this.p256Params = p256params;
		this.p384Params = p384params;
		this.namedCurve = namedCurve;
		this.signatureAlgorithm = signatureAlgorithm;
		this.tls13 = tls13;
	}
	
	public int getSignatureAlgorithm() {
		return this.signatureAlgorithm;
	}

	/**
	 * Returns 4 + key length bytes: curve type 3, the two-byte group and a one-byte key length,
	 * then the key. Parsed P-256 or P-384 parameters take precedence over the raw keyShare.
	 */
	public byte[] encodeParams() throws IOException {
		byte[] publicKeyData = (namedCurve == 23) && (null != this.p256Params) ? this.p256Params.getEncoded() : (namedCurve == 24) && (null != this.p384Params) ? this.p384Params.getEncoded() : this.keyShare;
		byte[] bytes = new byte[4 + publicKeyData.length];
		bytes[0] = 0x03; // curve type (named curve)
		bytes[1] = (byte)((namedCurve >> 8) & 0xFF); // named curve
		bytes[2] = (byte)(namedCurve & 0xFF);
		bytes[3] = (byte)(publicKeyData.length);
		System.arraycopy(publicKeyData, 0, bytes, 4, publicKeyData.length);
		return bytes;
	}
	
	/**
	 * With tls13 set, returns one hash chosen by createHash over client random, server random and
	 * encoded parameters. Otherwise returns 36 bytes: the 16-byte MD5 digest followed by the first
	 * 20 bytes of DigestCalculator's result over the same three inputs.
	 */
	public byte[] computeHash(byte[] clientRandom, byte[] serverRandom) throws IOException, TlsException {
		if(tls13) {
			HashAlgorithm hash = createHash();
			hash.update(clientRandom);
			hash.update(serverRandom);
			hash.update(encodeParams());
			return hash.doFinal();
		}
		MD5Digest digesta = new MD5Digest();
		digesta.update(clientRandom);
		digesta.update(serverRandom);
		digesta.update(encodeParams());
		DigestCalculator digestb = new DigestCalculator();
		digestb.update(clientRandom);
		digestb.update(serverRandom);
		digestb.update(encodeParams());
		byte[] md5Result = digesta.doFinal();
		byte[] sha1Result = digestb.doFinal();
		byte[] returnCode = new byte[36];
		System.arraycopy(md5Result, 0, returnCode, 0, 16 );
		System.arraycopy(sha1Result, 0, returnCode, 16, 20 );
		return returnCode;
	}
	
	/**
	 * Only the listed IDs map to a hash. 0x0201 and 0x0203 map to DigestCalculator. The 0x04xx IDs
	 * with 0x0804 and 0x0809 map to SHA-256; 0x05xx with 0x0805 and 0x080a to SHA-384; 0x06xx with
	 * 0x0806 and 0x080b to SHA-512. Anything else, including -1, throws.
	 */
	public HashAlgorithm createHash() throws TlsException{
		// maps the signature scheme ID to the matching hash algorithm
		switch (this.signatureAlgorithm) {
		case 0x0201: case 0x0203:
			return new DigestCalculator();
		case 0x0401: case 0x0403:
		case 0x0804: case 0x0809:
			return new Sha256Digest();
		case 0x0501: case 0x0503:
		case 0x0805: case 0x080a:
			return new Sha384Digest();
		case 0x0601: case 0x0603:
		case 0x0806: case 0x080b:
			return new Sha512Digest();
		default:
			throw new TlsException("Server key exchange contains the unsupported hash algorithm ID " + Integer.toHexString(signatureAlgorithm));
		}
	}
	
	/**
	 * Accepts exactly the IDs that createHash accepts, so an ID valid for one is valid for the
	 * other.
	 */
	public boolean isPssSignature() throws TlsException {
		// true for the RSASSA-PSS signature scheme IDs
		switch (this.signatureAlgorithm) {
		case 0x0201: case 0x0203:
		case 0x0401: case 0x0403:
		case 0x0501: case 0x0503:
		case 0x0601: case 0x0603:
			return false;
		case 0x0804: case 0x0805: case 0x0806:
		case 0x0809: case 0x080a: case 0x080b:
			return true;
		default:
			throw new TlsException("Server key exchange contains the unsupported hash algorithm ID " + Integer.toHexString(signatureAlgorithm) + " to determine if PSS was used.");
		}
	}
	
	/**
	 * Stores the given signature, then writes type 12 and a three-byte length: params + 2 +
	 * signature, plus 2 when tls13 adds the scheme ID. With 36 bytes of params and a 64-byte
	 * signature under tls13, that is 104.
	 */
	public void writeTo(OutputStream stream, byte[] signature) throws IOException {
		this.signature = signature;
		stream.write(12);
		Objects.requireNonNull(this.signature, "signature in TLS server key exchange is null.");
		int signatureLength = this.signature.length;
		byte[] params = encodeParams();
		int messageLength = params.length + signatureLength + 2 + (this.tls13 ? 2 : 0);
		stream.write((messageLength >> 16 ) & 0xFF );
		stream.write((messageLength >> 8 ) & 0xFF );
		stream.write(messageLength & 0xFF );
		stream.write(params);
		if (tls13) {
			stream.write((signatureAlgorithm >> 8) & 0xFF );
			stream.write(signatureAlgorithm & 0xFF );
		}
		stream.write((signatureLength >> 8) & 0xFF );
		stream.write(signatureLength & 0xFF );
		stream.write(this.signature);
	}
	
	public byte[] getSignature() {
		return signature;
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
}
