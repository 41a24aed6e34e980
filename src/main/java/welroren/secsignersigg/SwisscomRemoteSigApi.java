package welroren.secsignersigg;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.secpki.bo.RemoteSigProv;

/**
 * Client for the Swisscom remote signing service of a remote signature provider. The hashes of the
 * documents (the first hash of each sign request) go as JSON to the sign URL of the provider; the
 * service answers with one CMS signature per hash, which is stored as the OCSP data of its sign
 * request. A signature that waits for the signer (authentication at the Multiple Authentication
 * Broker or on the mobile phone) is asked for at the pending URL. A refused request keeps the
 * error of the service as the payload of the returned request.
 */
public class SwisscomRemoteSigApi {

	/** No additional signature options. */
	public static final String[] emptyArray = new String[0];

	private final SignUnit authSignUnit;
	private final RemoteSigProv provider;

	private SwisscomRemoteSigApi(SignUnit authSignUnit, RemoteSigProv provider) {
		this.authSignUnit = authSignUnit;
		this.provider = provider;
	}

	/**
	 * @param authSignUnit the sign unit that authenticates the server at the service
	 * @param provider the remote signature provider with the service URLs and claimed identity
	 */
	public static SwisscomRemoteSigApi create(SignUnit authSignUnit, RemoteSigProv provider) {
		return new SwisscomRemoteSigApi(authSignUnit, provider);
	}

	/**
	 * Starts an asynchronous signature of the documents whose signer authenticates at the Multiple
	 * Authentication Broker. The second part of the returned request is the page the signer is
	 * sent to, which leads back to the redirect URI of the provider with the process id appended.
	 */
	public SignRequest startMabSignature(String claimedIdentity, String loginHint, String[] options, SignableDocument[] documents,
			HashAlgorithm digest, boolean qualified, String processId) throws IOException {
		Map<String, Object> request = createRequest(claimedIdentity, loginHint, documents, digest);
		// Arrays.asList rejects a null array, so options must not be null; pass emptyArray when
		// there are none.
		request.put("options", Arrays.asList(options));
		// The flag is sent as the string "true" or "false", not as a JSON boolean.
		request.put("qualified", String.valueOf(qualified));
		request.put("clientId", this.provider.getMabClientId());
		// The process id is appended as it is, with no separator, so the configured redirect URI
		// must end where the id belongs.
		request.put("redirectUri", this.provider.getMabRedirectUri() + processId);
		JsonObject answer = post(this.provider.getSignUrl(), request);
		// The request id is read before readAnswer, which sets the parts again when the answer
		// carries an id.
		SignRequest result = new SignRequest(answer.getString("requestId"), "MAB", processId, qualified, documents);
		readAnswer(answer, result);
		return result;
	}

	/** Completes the authentication of a started signature and returns the login hint for the next signature. */
	public String completeMabSignature(SignRequest request, String note) throws IOException {
		Map<String, Object> params = new HashMap<>();
		// The first part is the request id stored by readAnswer.
		params.put("requestId", request.getFirstPart());
		params.put("code", note);
		params.put("refId", request.getDetail());
		JsonObject answer = post(this.provider.getPendingUrl(), params);
		readAnswer(answer, request);
		// Null when the answer carries no login hint.
		return answer.getString("loginHint");
	}

	/** Asks the service for the state of a pending signature and updates the request with it. */
	public void pollPendingSignature(SignRequest request) throws IOException {
		Map<String, Object> params = new HashMap<>();
		params.put("requestId", request.getFirstPart());
		readAnswer(post(this.provider.getPendingUrl(), params), request);
	}

	/** Signs the document hashes with the claimed identity, with a mobile authentication of the signer if asked for. */
	public SignRequest sign(String claimedIdentity, boolean mobileAuthentication, String loginHint, SignableDocument[] documents,
			boolean addNote, HashAlgorithm digest, String message, String language) throws IOException {
		Map<String, Object> request = createRequest(claimedIdentity, loginHint, documents, digest);
		request.put("mobileAuthentication", String.valueOf(mobileAuthentication));
		request.put("message", message);
		request.put("language", language);
		JsonObject answer = post(this.provider.getSignUrl(), request);
		SignRequest result = new SignRequest(answer.getString("requestId"), mobileAuthentication ? "MOBILE" : "STATIC", null, addNote, documents);
		readAnswer(answer, result);
		return result;
	}

	/** Signs the document hashes in one request, see {@link #sign}. */
	public SignRequest signMobile(String claimedIdentity, boolean mobileAuthentication, String loginHint, SignableDocument[] documents,
			boolean addNote, HashAlgorithm digest, String message, String language) throws IOException {
		// Sends the same request as sign.
		return sign(claimedIdentity, mobileAuthentication, loginHint, documents, addNote, digest, message, language);
	}

	/**
	 * The claimed identity of the provider is used when none is given.
	 */
	private Map<String, Object> createRequest(String claimedIdentity, String loginHint, SignableDocument[] documents, HashAlgorithm digest) {
		List<String> hashes = new ArrayList<>();
		// Hashes are sent in document order; readAnswer assigns the returned signatures back by
		// the same index.
		for (SignableDocument document : documents) {
			hashes.add(Base64Codec.encode(document.getResource1()));
		}
		Map<String, Object> request = new HashMap<>();
		// A null identity falls back to the provider's claimed identity.
		request.put("claimedIdentity", claimedIdentity != null ? claimedIdentity : this.provider.getClaimedIdentity());
		request.put("loginHint", loginHint);
		request.put("digestAlgorithm", digest.getDigestName());
		request.put("hashes", hashes);
		return request;
	}

	/**
	 * Stores the answer in the request: the request id and the page of the signer while the
	 * signature is pending, the error as payload, or the signatures of the documents.
	 */
	private void readAnswer(JsonObject answer, SignRequest request) throws IOException {
		// An error wins over signatures. An answer with neither leaves the request pending and
		// does not mark it done.
		String error = answer.getString("error");
		JsonArray signatures = answer.getArray("signatures");
		// The parts change only when the answer has a request id, so a poll answer without one
		// keeps the earlier id and redirect.
		if (answer.getString("requestId") != null) {
			request.setParts(answer.getString("requestId"), answer.getString("redirect"));
		}
		if (error != null) {
			request.setPayload(error);
		} else if (signatures != null) {
			List<String> sigs = signatures.toStringList();
			SignableDocument[] documents = request.getDocuments();
			// A count mismatch throws before any document is touched, so no request is left half
			// filled.
			if (sigs.size() != documents.length) {
				throw new IOException("The remote signing service of the provider '" + this.provider.getName() + "' has returned "
						+ sigs.size() + " signatures for " + documents.length + " documents.");
			}
			for (int i = 0; i < documents.length; i++) {
				// The i-th signature belongs to the i-th hash sent by createRequest.
				documents[i].setOcspData(Base64Codec.decode(sigs.get(i)));
			}
			request.markDone();
		}
	}

	private JsonObject post(String url, Map<String, Object> params) throws IOException {
		Logger.logVerbose("Remote signing request to " + url + " authenticated by the sign unit " + this.authSignUnit + ".");
		DocumentContent resp;
		String respText = null;
		try {
			resp = HttpClient.httpRequest(url, "POST", null, Json.toJson(params).getBytes(StandardCharsets.UTF_8), "application/json",
					false, true, RequestContext.getInstance().getTlsSessionCache(), 0, Integer.MAX_VALUE, null, false);
		} catch (SecSignerException ex) {
			Logger.logException(ex);
			throw new IOException("Could not send a request to the remote signing service of the provider '"
					+ this.provider.getName() + "' at " + url + ": " + ex.getMessage());
		}
		try {
			// The title of the response is used as its charset; UTF-8 applies when there is none.
			String charSet = resp.getTitle();
			respText = new String(resp.getContent(), charSet == null ? "UTF-8" : charSet);
			return JsonParser.parse(respText);
		} catch (JsonException | UnsupportedEncodingException ex) {
			Logger.logException(ex);
			// respText is still null here when the charset is unsupported.
			throw new IOException("Unparseable response of the remote signing service at " + url + ": " + respText);
		}
	}
}
