/*
 * Stand-in for the timestamp server that the desktop signer calls (a host that cannot be reached
 * from here). It makes an RSA key and a self-signed certificate for its run (keytool) and answers
 * application/timestamp-query on 127.0.0.1 with an RFC 3161 timestamp over the imprint of the
 * request, with its nonce, signed with RSA-PSS (TimeStampResponse2). Nothing in the desktop signer
 * reaches OCSP, so it answers no OCSP requests.
 * Started with: java ... welroren.secsignersigg.TimestampOcspHost -port N
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;

import javax.crypto.Cipher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TimestampOcspHost {
	private final HttpServer server;
	private final RSAPrivateKey tsaKey;
	private final X509Cert tsaCertificate;
	private final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		int port = 8318;
		for(int i = 0; i + 1 < args.length; i += 2)
			if("-port".equals(args[i]))
				port = Integer.parseInt(args[i + 1]);
		TimestampOcspHost host = new TimestampOcspHost(port);
		System.out.println("Timestamp stand-in on http://127.0.0.1:" + host.getPort() + "/, certificate "
				+ host.tsaCertificate.getSubject());
	}

	public TimestampOcspHost(int port) throws Exception {
		KeyStore ks = makeKeys();
		tsaKey = (RSAPrivateKey)ks.getKey("tsa", "standin".toCharArray());
		tsaCertificate = new X509Cert(ks.getCertificate("tsa").getEncoded());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static KeyStore makeKeys() throws Exception {
		File store = File.createTempFile("timestampocsphost", ".p12");
		store.delete();
		String[][] keys = {{"tsa", "CN=Timestamp Stand-in", "ExtendedKeyUsage:critical=timeStamping"}};
		for(String[] k : keys) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", k[0], "-keyalg", "RSA", "-keysize", "3072", "-sigalg", "SHA256withRSA", "-validity", "30",
					"-dname", k[1], "-ext", k[2], "-storetype", "PKCS12", "-keystore", store.getPath(),
					"-storepass", "standin").inheritIO().start();
			if(keytool.waitFor() != 0)
				throw new IOException("keytool could not make the key of the timestamp stand-in");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try(InputStream in = new FileInputStream(store)) {
			ks.load(in, "standin".toCharArray());
		}
		store.delete();
		return ks;
	}

	private void answer(HttpExchange ex) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try(InputStream in = ex.getRequestBody()) {
			in.transferTo(body);
		}
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		byte[] answer;
		String answerType;
		try {
			if(type.startsWith("application/timestamp-query")) {
				answer = timestamp(body.toByteArray());
				answerType = "application/timestamp-reply";
			} else {
				ex.sendResponseHeaders(415, -1);
				return;
			}
		} catch(Exception e) {
			Logger.logException(e);
			ex.sendResponseHeaders(500, -1);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", answerType);
		ex.sendResponseHeaders(200, answer.length);
		try(OutputStream out = ex.getResponseBody()) {
			out.write(answer);
		}
	}

	private byte[] timestamp(byte[] query) throws Exception {
		TimeStampRequest request = new TimeStampRequest(query);
		if(!request.isValid())
			return new TimeStampResponse2(request.getStatusMessage(), false, true, false, false, false, false,
					request.isExtensionRejected(), false).getEncoded();
		// the signer asks with SHA-256 imprints
		HashAlgorithm digest = new Sha256Digest();
		// the token asks for PSS and carries the certificate, as TimestampSigner makes it; the
		// serial number comes before the accuracy and the nonce after it (TstInfo's order)
		TimeStampResponse2 response = new TimeStampResponse2(new Date(),
				ObjectIdentifier.fromDer(ObjectIdentifier.OID_0_4_0_2023_1_1), request.getHash(), digest.getOid(), true,
				new BigInteger(64, random), 0, request.getNonce(), true, tsaCertificate);
		response.setSignerInfoBytes(signPss(tsaKey, response.getEncodedSignerInfo(), digest));
		return response.getEncoded();
	}

	/** Signs the hash with RSA-PSS (the salt as long as the hash), through the project's PSS encoding. */
	private byte[] signPss(RSAPrivateKey key, byte[] hash, HashAlgorithm digest) throws Exception {
		byte[] salt = new byte[digest.getDigestLength()];
		random.nextBytes(salt);
		int bits = key.getModulus().bitLength();
		// its length parameter is the key's length in bytes, as its other callers pass it
		byte[] encoded = RsaPadding.pssEncode(hash, digest, (bits + 7) / 8, salt);
		Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
		rsa.init(Cipher.ENCRYPT_MODE, key);
		byte[] signature = rsa.doFinal(encoded);
		byte[] full = new byte[(bits + 7) / 8];
		System.arraycopy(signature, 0, full, full.length - signature.length, signature.length);
		return full;
	}
}
