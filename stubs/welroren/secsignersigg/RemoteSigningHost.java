/*
 * Stand-in for the remote signing service that SwisscomRemoteSigApi calls (a host that cannot be
 * reached from here). It makes an RSA key and a self-signed certificate for its run and answers on
 * 127.0.0.1 with the JSON the client sends and reads:
 *   /sign      the hashes of a claimed identity: signed at once, or pending while the signer
 *              authenticates (a redirect URI asks for the authentication page, mobileAuthentication
 *              for the signer's phone);
 *   /pending   the state of a pending request: a phone signature is confirmed at the first poll,
 *              an authentication page signature once the code the page handed out comes back;
 *   /authorize the authentication page: it sends the signer back to the redirect URI with Code
 *              and RefId at once.
 * Each hash gets a detached CMS signature whose signed attributes carry it. A request of another
 * claimed identity than the one the host was started with is refused with an error.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RemoteSigningHost {
	private final HttpServer server;
	private final String claimedIdentity;
	private final PrivateKey key;
	private final X509Cert certificate;
	/** the requests that wait for their signer, by request id */
	private final Map<String, JsonObject> pending = new ConcurrentHashMap<>();
	/** the code the authentication page handed out, by request id */
	private final Map<String, String> codes = new ConcurrentHashMap<>();

	/**
	 * Starts the host: java ... welroren.secsignersigg.RemoteSigningHost -port N -identity CLAIMED_IDENTITY
	 */
	public static void main(String[] args) throws Exception {
		int port = 8095;
		String identity = "sealer";

		for(int i = 0; i + 1 < args.length; i += 2)
			if("-port".equals(args[i]))
				port = Integer.parseInt(args[i + 1]);
			else if("-identity".equals(args[i]))
				identity = args[i + 1];

		RemoteSigningHost host = new RemoteSigningHost(port, identity);
		System.out.println("Remote signing stand-in for '" + identity + "' on http://127.0.0.1:" + host.getPort()
				+ "/sign and /pending, certificate " + host.certificate.getSubject().getCommonName());
	}

	public RemoteSigningHost(int port, String claimedIdentity) throws Exception {
		this.claimedIdentity = claimedIdentity;
		File store = File.createTempFile("remotesigninghost", ".p12");
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "signer",
				"-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA", "-validity", "30",
				"-dname", "CN=Remote Signing Stand-in", "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", "standin").inheritIO().start();
		if(keytool.waitFor() != 0)
			throw new IOException("keytool could not make the key of the remote signing stand-in");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try(InputStream in = new FileInputStream(store)) {
			ks.load(in, "standin".toCharArray());
		}
		store.delete();
		key = (PrivateKey)ks.getKey("signer", "standin".toCharArray());
		certificate = new X509Cert(ks.getCertificate("signer").getEncoded());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sign", ex -> answer(ex, sign(read(ex))));
		server.createContext("/pending", ex -> answer(ex, pending(read(ex))));
		server.createContext("/authorize", this::authorize);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public X509Cert getCertificate() {
		return certificate;
	}

	public void stop() {
		server.stop(0);
	}

	private Map<String, Object> sign(JsonObject request) throws IOException {
		Map<String, Object> answer = new HashMap<>();
		String requestId = UUID.randomUUID().toString();
		answer.put("requestId", requestId);
		if(!claimedIdentity.equals(request.getString("claimedIdentity"))) {
			answer.put("error", "Unknown claimed identity '" + request.getString("claimedIdentity") + "'.");
		} else if(request.getString("redirectUri") != null) {
			pending.put(requestId, request);
			answer.put("redirect", "http://127.0.0.1:" + getPort() + "/authorize?requestId=" + requestId);
		} else if("true".equals(request.getString("mobileAuthentication"))) {
			pending.put(requestId, request);
		} else {
			answer.put("signatures", signHashes(request));
		}
		return answer;
	}

	private Map<String, Object> pending(JsonObject poll) throws IOException {
		Map<String, Object> answer = new HashMap<>();
		String requestId = poll.getString("requestId");
		JsonObject request = requestId == null ? null : pending.get(requestId);
		answer.put("requestId", requestId);
		if(request == null) {
			answer.put("error", "Unknown request '" + requestId + "'.");
		} else if(request.getString("redirectUri") == null || poll.getString("code") != null) {
			pending.remove(requestId);
			if(request.getString("redirectUri") != null && !poll.getString("code").equals(codes.remove(requestId)))
				answer.put("error", "Wrong authentication code for request '" + requestId + "'.");
			else {
				answer.put("signatures", signHashes(request));
				answer.put("loginHint", "mab:" + request.getString("claimedIdentity"));
			}
		}
		return answer;
	}

	private void authorize(HttpExchange ex) throws IOException {
		String requestId = URLDecoder.decode(ex.getRequestURI().getRawQuery().replaceFirst("^requestId=", ""), StandardCharsets.UTF_8);
		JsonObject request = pending.get(requestId);
		if(request == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		String code = UUID.randomUUID().toString();
		codes.put(requestId, code);
		String back = request.getString("redirectUri");
		ex.getResponseHeaders().set("Location", back + (back.contains("?") ? "&" : "?") + "Code=" + code + "&RefId=" + requestId);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	private List<String> signHashes(JsonObject request) throws IOException {
		List<String> signatures = new ArrayList<>();
		try {
			HashAlgorithm digest = DigestFactory.forName(request.getString("digestAlgorithm"));
			for(String hash : request.getArray("hashes").toStringList()) {
				SignedData signedData = new SignedData(null, null);
				CmsSignerInfo signerInfo = signedData.createSignerInfo(true, Base64Codec.decode(hash), digest, false, certificate,
						new Date(), null, null, null);
				Signature rsa = Signature.getInstance("NONEwithRSA");
				rsa.initSign(key);
				rsa.update(RsaPadding.encodeDigestInfo(signerInfo.getRawSignature(), digest));
				signedData.addSignature(signerInfo, rsa.sign());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				signedData.encodeTo(out);
				signatures.add(Base64Codec.encode(out.toByteArray()));
			}
		} catch(Exception e) {
			throw new IOException("The remote signing stand-in cannot sign: " + e.getMessage(), e);
		}
		return signatures;
	}

	private static JsonObject read(HttpExchange ex) throws IOException {
		try(InputStream in = ex.getRequestBody()) {
			return JsonParser.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch(JsonException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private static void answer(HttpExchange ex, Map<String, Object> answer) throws IOException {
		byte[] body = Json.toJson(answer).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, body.length);
		try(OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
