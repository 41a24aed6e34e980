package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The CertificateVerify handshake message (type 15): the signature over the handshake messages
 * with the client's (or, in TLS 1.3, the sender's) certificate key. From TLS 1.2 on, the
 * signature scheme precedes the signature.
 */
class ClientCertificateMessage extends HandshakeMessage {
	private final byte[] signature;
	private final boolean withScheme;
	private final int identifier;

	/**
	 * @param signature the signature
	 * @param withScheme whether the signature scheme is written (TLS 1.2 and later)
	 * @param identifier the signature scheme, e.g. 1025 for rsa_pkcs1_sha256
	 */
	public ClientCertificateMessage(byte[] signature, boolean withScheme, int identifier) {
		this.signature = signature;
		this.withScheme = withScheme;
		this.identifier = identifier;
	}

	/**
	 * Parse the message body. A body that is exactly the length-prefixed signature has no scheme
	 * (TLS 1.0 and 1.1).
	 */
	public ClientCertificateMessage(byte[] data, boolean isEncrypted) throws TlsException {
		if (data.length < 2) {
			throw new TlsException("Certificate verify message too short.");
		}
		// The first two bytes are the signature scheme, or in TLS 1.0 and 1.1 already the
		// signature length.
		int first = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
		// A body without a scheme is exactly 2 plus the signature length. A 258-byte body starting
		// with 0x0100 (256) has no scheme; any other body is read with the scheme first.
		this.withScheme = first + 2 != data.length;
		int pos = 0;
		if (withScheme) {
			// With a scheme, bytes 2 and 3 hold the signature length, so four bytes is the
			// minimum.
			if (data.length < 4) {
				throw new TlsException("Certificate verify message too short for the signature length.");
			}
			this.identifier = first;
			pos = 2;
		} else {
			this.identifier = -1;
		}
		int len = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
		// Rejects both a cut-off signature and bytes trailing after it.
		if (pos + 2 + len != data.length) {
			throw new TlsException("Signature length " + len + " in the certificate verify message does not match its length.");
		}
		this.signature = new byte[len];
		System.arraycopy(data, pos + 2, signature, 0, len);
	}

	/** @return the signature scheme, -1 if the message has none */
	public int getIdentifier() {
		return identifier;
	}

	/** @return the signature */
	public byte[] getKeyBytes() {
		return signature;
	}

	public void writeTo(OutputStream stream) throws IOException {
		stream.write(15);
		// The signature plus its 2-byte length plus the optional 2-byte scheme. A 256-byte
		// signature with a scheme gives 260, written as the three bytes 00 01 04.
		int length = signature.length + 2 + (withScheme ? 2 : 0);
		stream.write((length >> 16) & 0xFF);
		stream.write((length >> 8) & 0xFF);
		stream.write(length & 0xFF);
		if (withScheme) {
			stream.write((identifier >> 8) & 0xFF);
			stream.write(identifier & 0xFF);
		}
		// Only the low 16 bits of the length are written, so a signature must stay below 65536
		// bytes.
		stream.write((signature.length >> 8) & 0xFF);
		stream.write(signature.length & 0xFF);
		stream.write(signature);
	}
}
