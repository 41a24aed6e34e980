/*
 * Talks to a signature appliance's REST interface on port 8081 of the configured host. signBuffer
 * sends data for signing and decodes the returned signature, and getRestApiVersion reads the
 * appliance's API version. Both go over the request context's shared TLS session cache and decode
 * the body with the charset returned by getTitle, or UTF-8 when that is null. Transport errors
 * become IOException, and unparseable or incomplete JSON becomes ParseException. Construction
 * fails unless the current licence reports its option.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class DocusignSignatureApplianceApi {

	private String host;

	public DocusignSignatureApplianceApi(String host) throws SecSignerException {
		if (!RequestContext.getInstance().getLicence().hasLicenceOption()) {
			throw new SecSignerException("Cannot create instance of DocusignSigApplianceApi. Licence option is missing.");
		}

		this.host = host;
	}

	/**
	 * Returns the raw signature bytes decoded from the Base64 "signature" field of the JSON
	 * response.
	 */
	public byte[] signBuffer(byte[] toBeSigned, HashAlgorithm digest, String username, String password)
			throws IOException, ParseException, UnsupportedEncodingException {
		String url = "https://" + this.host + ":8081/sapiws/v1/digital_signature";
		Map<String, String> headers = new HashMap<>();

		// The Basic header is added when either credential is non-null; with both null the request
		// goes out without authorization.
		if (username != null || password != null) {
			String credentials = username + ":" + password;
			byte[] basicAuth = Base64Codec.encode(credentials.getBytes(StandardCharsets.UTF_8), false);
			headers.put("Authorization", "Basic " + new String(basicAuth));
		}

		// The body is {"signBuffer": {bufferToSign, bufferHash, hashAlgorithm}}, with the data as
		// Base64 text and bufferHash as the string "true".
		Map<String, Object> map1 = new HashMap<>();
		map1.put("bufferToSign", new String(Base64Codec.encode(toBeSigned, false), StandardCharsets.UTF_8));
		map1.put("bufferHash", "true");
		map1.put("hashAlgorithm", digest.getDigestName());
		Map<String, Object> map2 = new HashMap<>();
		map2.put("signBuffer", map1);
		byte[] request = Json.toJson(map2, true, true).getBytes(StandardCharsets.UTF_8);
		DocumentContent resp;
		String respText = null;

		try {
			resp = HttpClient.httpRequest(url, "PUT", headers, request, "application/json", false, true,
					RequestContext.getInstance().getTlsSessionCache(), 0, Integer.MAX_VALUE,
					null, false);
		} catch (SecSignerException ex) {
			Logger.logException(ex);
			throw new IOException("Could not send a BufferSign request to the Docusign signature "
					+ "appliance at " + url + ": " + ex.getMessage());
		}

		try {
			String charSet = resp.getTitle();
			// getTitle's value serves as the charset name. An unknown name makes the String
			// constructor throw UnsupportedEncodingException, which this method declares.
			respText = new String(resp.getContent(), charSet == null ? "UTF-8" : charSet);
			String signature = JsonParser.parse(respText).getString("signature");

			// A JSON body without the field is reported with its own message, apart from one that
			// cannot be parsed at all.
			if (null == signature) {
				throw new ParseException("Missing signature in the BufferSign response of the Docusign signature "
						+ "appliance at " + url + ": " + respText, 0);
			} else {
				return Base64Codec.decode(signature);
			}
		} catch (JsonException ex) {
			String errMsg = "Unparseable response for the BufferSign request from the Docusign signature "
					+ "appliance at " + url + ": " + respText;
			Logger.logError(errMsg);
			Logger.logException(ex);
			throw new ParseException(errMsg + ": " + ex.getMessage(), 0);
		}
	}

	/**
	 * Sends a plain GET without headers or body and returns the "restApiVersion" string of the
	 * JSON response.
	 */
	public String getRestApiVersion() throws IOException, ParseException, UnsupportedEncodingException {
		String url = "https://" + this.host + ":8081/sapiws/v1/dsa";
		
		DocumentContent resp;
		String respText = null;

		try {
			resp = HttpClient.httpRequest(url, "GET", null, null, null, false,
					true, RequestContext.getInstance().getTlsSessionCache(), 0, Integer.MAX_VALUE, null, false);
		} catch (SecSignerException ex) {
			Logger.logException(ex);
			throw new IOException("Could not send a DSAInfo request to the Docusign signature "
					+ "appliance at " + url + ": " + url + ": " + ex.getMessage());
		}

		try {
			String charSet = resp.getTitle();
			respText = new String(resp.getContent(), charSet == null ? "UTF-8" : charSet);
			String apiVer = JsonParser.parse(respText).getString("restApiVersion");
			
			if (null == apiVer) {
				throw new ParseException("Missing restApiVersion in the DSAInfo response of the Docusign "
						+ "signature appliance at " + url + ": " + respText, 0);
			} else {
				return apiVer;
			}
		} catch (JsonException ex) {
			String errMsg = "Unparseable response for the DSAInfo request from the Docusign signature "
					+ "appliance at " + url + ": " + respText;
			// The full response text is logged before the exception so the cause can be traced
			// from the log.
			Logger.logError(errMsg);
			Logger.logException(ex);
			throw new ParseException(errMsg + ": " + ex.getMessage(), 0);
		}
	}

}
