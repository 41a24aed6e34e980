package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The CertificateRequest handshake message (type 13) of a server that asks for a client
 * certificate. TLS 1.2 lists certificate types, signature schemes and no CA names; TLS 1.3 carries
 * a request context and the signature_algorithms extension.
 */
class CertificateRequestMessage extends HandshakeMessage {

	/** The signature schemes that the verification of the client's CertificateVerify handles. */
	private static final int[] SIGNATURE_SCHEMES = { 0x0804, 0x0805, 0x0806, 0x0401, 0x0403, 0x0501, 0x0503, 0x0601,
		0x0603, 0x0201, 0x0203 };

	private final boolean withSignatureAlgorithms;
	private final boolean tls13;
	private final byte[] requestContext;

	/**
	 * @param withSignatureAlgorithms whether TLS 1.2 signature schemes are listed
	 * @param tls13 whether the TLS 1.3 form is written
	 * @param requestContext the TLS 1.3 request context, null for an empty one
	 */
	public CertificateRequestMessage(boolean withSignatureAlgorithms, boolean tls13, byte[] requestContext) {
		this.withSignatureAlgorithms = withSignatureAlgorithms;
		this.tls13 = tls13;
		this.requestContext = null == requestContext ? new byte[0] : requestContext;
	}

	/**
	 * Parse the message body; only the TLS 1.3 request context is kept.
	 */
	public CertificateRequestMessage(byte[] data, boolean isEncrypted, boolean tls13) throws TlsException {
		this.tls13 = tls13;
		// Parsed messages always count as listing signature schemes, so writing one out in TLS 1.2
		// form includes the list.
		this.withSignatureAlgorithms = true;
		if (tls13) {
			// The first byte is the context length, and the context must fit in the rest of the
			// body.
			if (data.length < 1 || 1 + (data[0] & 0xFF) > data.length) {
				throw new TlsException("Certificate request too short for its request context.");
			}
			this.requestContext = new byte[data[0] & 0xFF];
			System.arraycopy(data, 1, requestContext, 0, requestContext.length);
		} else {
			this.requestContext = new byte[0];
		}
	}

	public byte[] getRequestContext() {
		return requestContext;
	}

	public void writeTo(OutputStream stream) throws IOException {
		ByteArrayOutputStream schemes = new ByteArrayOutputStream();
		for (int scheme : SIGNATURE_SCHEMES) {
			// Each scheme is written as a 2-byte big-endian code point.
			schemes.write(scheme >> 8);
			schemes.write(scheme & 0xFF);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (tls13) {
			// There is only one length byte, so the context may hold at most 255 bytes.
			body.write(requestContext.length);
			body.write(requestContext);
			// extensions: signature_algorithms (13)
			int extLength = 4 + 2 + schemes.size();
			writeShort(body, extLength);
			writeShort(body, 13);
			writeShort(body, 2 + schemes.size());
			writeShort(body, schemes.size());
			schemes.writeTo(body);
		} else {
			// certificate types rsa_sign and ecdsa_sign
			body.write(2);
			body.write(1);
			body.write(64);
			if (withSignatureAlgorithms) {
				writeShort(body, schemes.size());
				schemes.writeTo(body);
			}
			// no certificate authorities
			writeShort(body, 0);
		}
		// Handshake header: type 13, then the body length as 3 big-endian bytes.
		stream.write(13);
		stream.write((body.size() >> 16) & 0xFF);
		stream.write((body.size() >> 8) & 0xFF);
		stream.write(body.size() & 0xFF);
		body.writeTo(stream);
	}

	private static void writeShort(ByteArrayOutputStream out, int value) {
		out.write((value >> 8) & 0xFF);
		out.write(value & 0xFF);
	}
}
