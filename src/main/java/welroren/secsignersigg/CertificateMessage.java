/*
 * Builds and parses the Certificate handshake message. One constructor wraps certificates to send,
 * the other parses a received body, and writeTo serialises type byte 11 followed by the lengths
 * and entries. The tls13 flag decides whether a request context comes before the list and whether
 * each entry carries a 2 byte extensions length. Parsing skips those extensions, and writing
 * always emits an empty one.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

class CertificateMessage extends HandshakeMessage {
	private X509Cert [] certificates;
	/**
	 * A null context is written as a zero length context when tls13 is set.
	 */
	private byte[] requestContext;
	// The TLS 1.3 certificate has a 'certificate request context' field, which is not present in TLS < 1.3.
	private boolean tls13;

	public CertificateMessage(X509Cert[] certificates, byte[] requestContext, boolean tls13) {
		this.certificates = certificates;
		this.requestContext = requestContext;
		this.tls13 = tls13;
	}
	
	/**
	 * Each length field is checked against the bytes left before it is used, so a truncated or
	 * overlong field raises TlsException instead of an index error.
	 */
	public CertificateMessage(final byte[] buffer, boolean tls13) throws TlsException {
		int pos = 0;
		if (tls13) {
			// Read the request context 
			if (buffer.length < 1) {
				throw new TlsException("Cert msg too short for the request context length.");
			}
			int reqContextLen = buffer[0] & 0xFF;
			if (1 + reqContextLen > buffer.length) {
				throw new TlsException("Request context length in cert msg exceeds the message length.");
			}
			this.requestContext = new byte[reqContextLen];
			System.arraycopy(buffer, 1, requestContext, 0, reqContextLen);
			pos += 1 + reqContextLen;
		}
		final ArrayList<X509Cert> certList = new ArrayList<>();

		// Parsing the length of the certificates 3 byte
		if (pos + 3 > buffer.length) {
			throw new TlsException("Cert msg too short for the certificate list length.");
		}
		// Worked example without tls13: the bytes 00 00 05 00 00 02 AA BB give len 5 and end 8.
		// The loop reads len2 2 at i 3, copies AA BB and steps i to 8, which ends the loop.
		final int len = ((buffer[pos] & 0xFF) << 16) | ((buffer[pos + 1] & 0xFF) << 8)
				| (buffer[pos + 2] & 0xFF);
		final int end = pos + 3 + len;
		if (end > buffer.length) {
			throw new TlsException("Certificate list length in cert msg exceeds the message length.");
		}
		int len2;
		// The step adds only the certificate length and its 3 byte prefix. The TLS 1.3 branch adds
		// the 2 byte extensions length and the extension bytes itself.
		for (int i = pos + 3; i < end; i += len2 + 3) {
			if (i + 3 > end) {
				throw new TlsException("Cert msg too short for a certificate length.");
			}
			len2 = ((buffer[i] & 0xFF) << 16) | ((buffer[i + 1] & 0xFF) << 8)
					| (buffer[i + 2] & 0xFF);
			if (len2 > end - i - 3) {
				throw new TlsException("Certificate length in cert msg exceeds the certificate list length.");
			}
			final byte[] rawCert = new byte[len2];
			System.arraycopy(buffer, i + 3, rawCert, 0, len2);
			try {
				certList.add(new X509Cert(rawCert));
			} catch (Exception e) {
				Logger.logException(e);
				throw new TlsException("Cert in cert msg not parsable: "
						+ e.getMessage());
			}
			// The TLS 1.3 certificate extensions are skipped.
			if (tls13) {
				if (i + 5 + len2 > end) {
					throw new TlsException("Cert msg too short for the certificate extensions length.");
				}
				int extLen = ((buffer[i + 3 + len2] & 0xFF) << 8)
						| (buffer[i + 4 + len2] & 0xFF);
				if (extLen > end - i - 5 - len2) {
					throw new TlsException("Certificate extensions length in cert msg exceeds the certificate list length.");
				}
				if (0 < extLen) {
					Logger.logTrace("Ignored the " + extLen + " extension bytes for a certificate in the server sent TLS 1.3 Certificate message.");
				}
				i += 2 + extLen;
			}
		}
		// An empty list is accepted and yields an empty array; only a trace is logged.
		if (certList.isEmpty()) {
			Logger.logTrace("Peer did not send any certificates in its Certificate message.");
		}
		this.certificates = certList.toArray(new X509Cert[0]);
	}

	public X509Cert[] getCertificates() {
		return certificates;
	}

	public void writeTo(OutputStream output) throws IOException {
		output.write(11);
		// TLS 1.3 adds a 2 byte extension length to every certificate entry.
		int extLen = (tls13)? 2 : 0;
		byte[] requestContext = this.requestContext;
		int requestContextLength = (null == requestContext)? 0 : requestContext.length;
		final List<byte[]> allCertData;
		int length;
		// 1 byte certificate request context length followed by the request context
		int certificateRequestContextLength = (tls13)? 1 + requestContextLength : 0;
		// length starts as the whole message body: the 3 byte list length field plus the optional
		// context. Each entry then adds its 3 byte prefix, its encoding and the extensions length
		// field. Example with tls13, an empty context and one 100 byte cert: 3 + 1 + 105 = 109.
		length = 3 + certificateRequestContextLength;
		if (this.certificates != null) {
			allCertData = new ArrayList<>(this.certificates.length);
			for (X509Cert cert : this.certificates) {
				byte[] certData = cert.getEncoded();
				allCertData.add(certData);
				length += 3 + certData.length + extLen;
			}
		} else {
			allCertData = new ArrayList<>();
		}
		
		output.write((length >> 16) & 0xFF);
		output.write((length >> 8) & 0xFF);
		output.write(length & 0xFF);
		
		if (tls13) {
			output.write(requestContextLength & 0xFF);
			if (null != requestContext) {
				output.write(requestContext);
			}
		}
		
		// Removing the list length field and the context leaves the list length, 105 in the
		// example above.
		length -= 3;
		length -= certificateRequestContextLength;		
		output.write((length >> 16) & 0xFF);
		output.write((length >> 8) & 0xFF);
		output.write(length & 0xFF);

		for (byte[] encodedCert : allCertData) {
			// Add 3 byte cert length length
			int certLength = encodedCert.length;
			output.write((certLength >> 16) & 0xFF);
			output.write((certLength >> 8) & 0xFF);
			output.write(certLength & 0xFF);

			output.write(encodedCert);
			if (tls13) {
				// No extensions are sent for the certificates.
				extLen = 0;
				output.write((extLen >> 8) & 0xff);
				output.write(extLen & 0xff);
			}
		}
	}
}
