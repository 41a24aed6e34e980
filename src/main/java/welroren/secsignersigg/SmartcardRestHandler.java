package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class bundles static methods to handle incoming HTTP requests for a pseudo REST-Api to call the SecCardAdmin
 * functionality. The JavaScript on the pages of SecPKI calls this REST-Api to initiate smartcard init or renewal
 * processes on user workstations and to download PIN letters.
 */

public class SmartcardRestHandler
{
	private boolean enabled;
	/**
	 * Shared by every handler. A decoded PIN letter waits here under the card owner's user name
	 * from a successful init until the one download that removes it. A later init for the same
	 * name replaces a letter that has not been fetched yet.
	 */
	private static Map<String, byte[]> pinLetters = new HashMap<>();

	/** Create a smartcard REST handler that is enabled or not. */
	public SmartcardRestHandler(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * Handles a received HTTP request to the SecCardAdmin REST-Api. An OPTIONS request gets a CORS response,
	 * any other request is read including its body and dispatched.
	 */
	public static void handleRequest(InputStream istream, OutputStream ostream, File requestDump, File responseDump) throws IOException, SecSignerException, ParseException, UnsupportedEncodingException
	{
		// Read the HTTP request and parse it
		HttpRequest request = new HttpRequest(istream);

		// If a request file has been passed, put it there, no matter what
		if (null != requestDump)
		{
			// The dump receives the header lines first. For non-OPTIONS requests the body is
			// appended below them once it has been read.
			String[] lines = request.getHeaders();
			FileUtil.writeLines(requestDump, lines);
		}

		String smartcardRestUrl = request.getPath();
		Logger.logVerbose("HTTP request URL " + smartcardRestUrl);
		// 6 is the code of the OPTIONS method
		if (request.getMethodCode() == 6)
		{
			// A preflight is answered from the headers alone: its body is not read and nothing is
			// dispatched.
			Logger.logInfo("Received an OPTIONS request for path '" + smartcardRestUrl + "' Will return the CORS header Access-Control-Allow-Origin: *.");
			writeCorsPreflight(ostream);
		}
		else
		{
			boolean parseParameters = false;
			// The whole body is buffered in memory so the same bytes can go to the dump and to the
			// JSON parser.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			request.readBody(istream, bos, parseParameters);
			byte[] requestBody = bos.toByteArray();
			if (null != requestDump)
				FileUtils.appendFile(requestDump, requestBody);

			// Validate the HTTP request and extract relevant values from it
			dispatchRequest(smartcardRestUrl, requestBody, ostream);
		}
	}

	/**
	 * Writes a HTTP response for the HTTP OPTIONS (CORS preflight) request to the SecCardAdmin REST-Api.
	 */
	private static void writeCorsPreflight(OutputStream ostream) throws UnsupportedEncodingException, IOException
	{
		byte[] optionsResponse = new byte[0];
		// Any origin and any request header are allowed so the browser lets the page send its JSON
		// request. The response has headers only and an empty body.
		byte[] responseHeader = ("HTTP/1.1 200 OK\r\n" +
			"Access-Control-Allow-Origin: *\r\n" +
			"Access-Control-Allow-Headers: *\r\n" +
			"Server: SecCardAdmin " + SecSignerVersion.getMajorRelease() + "\r\n" +
			"Content-Type: application/json\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] responseAll = new byte[responseHeader.length + optionsResponse.length];
		System.arraycopy(responseHeader, 0, responseAll, 0, responseHeader.length);
		System.arraycopy(optionsResponse, 0, responseAll, responseHeader.length, optionsResponse.length);

		ostream.write(responseAll);
	}

	/**
	 * Reacts on a received HTTP request to the SecCardAdmin REST-Api (Smartcard/Init, Smartcard/Renew, or
	 * Smartcard/PinLetter).
	 * Parses the request URL path and body and dispatches it as a smartcard init, renew, or PIN letter download request
	 * to the SecCardAdmin module.
	 */
	private static void dispatchRequest(String requestPath, byte[] requestBody, OutputStream ostream)
		throws ParseException, IOException
	{

		Logger.logInfo("Received HTTP request for path '" + requestPath + "' with a body of " + requestBody.length + " bytes");

		JsonObject json;
		try
		{
			// A missing or empty body gives a null object rather than a parse error. The PIN
			// letter download never reads it.
			json = null == requestBody || requestBody.length < 1 ? null : JsonParser.parse(requestBody);
		}
		catch (JsonParseException ex)
		{
			// Offset 0 because the JSON error carries no position to hand on to ParseException.
			throw new ParseException("Could not parse the received JSON request: " + ex.getMessage(), 0);
		}
		// Read once here since both init and renew need it. Each of those branches rejects it when
		// empty.
		String secPkiBaseUrl = json == null ? null : json.getString("secPkiBaseUrl");

		boolean isInit = "/rest/v1/Smartcard/Init".equals(requestPath);
		boolean isRenew = "/rest/v1/Smartcard/Renew".equals(requestPath);
		// Init and renew must match exactly. The PIN letter path matches only by prefix, because
		// the user name follows it.
		boolean isPinLetterDownload = requestPath.startsWith("/rest/v1/Smartcard/PinLetter/");

		AdminApplication secCardAdmin;
		InitCanceledException initException = null;
		DocumentContent resultDocument = null;
		if (isInit)
		{
			String secPkiAccessToken = json.getString("secPkiAccessToken");
			if (StringUtil.isNullOrEmpty(secPkiAccessToken))
			{
				throw new ParseException("Missing 'secPkiAccessToken' in the received JSON request " + json, 0);
			}
			String csrfToken = json.getString("csrfToken");
			if (StringUtil.isNullOrEmpty(csrfToken))
			{
				throw new ParseException("Missing 'csrfToken' in the received JSON request " + json, 0);
			}

			String smartcardOwnerUserName = json.getString("smartcardOwnerUserName");
			if (StringUtil.isNullOrEmpty(smartcardOwnerUserName))
			{
				throw new ParseException("Missing 'smartcardOwnerUserName' in the received JSON request " + json, 0);
			}

			// The profile ID is optional: absent gives null, while a non-integer fails the
			// request.
			Long smartcardProfileId = isInit ? parseLongField(json, "smartcardProfileId") : null;

			// With genRandomUserPin the new user PIN may be missing.
			boolean genRandomPin = Boolean.parseBoolean(json.getString("genRandomUserPin"));
			// genRandomUserPin is set only by the string "true" in any case. A missing or any
			// other value makes newSmartcardUserPin mandatory.
			String newSmartcardUserPin = json.getString("newSmartcardUserPin");
			if (!genRandomPin && StringUtil.isNullOrEmpty(newSmartcardUserPin))
			{
				throw new ParseException("Missing 'newSmartcardUserPin' in the received JSON request " + json, 0);
			}

			if (StringUtil.isNullOrEmpty(secPkiBaseUrl))
			{
				throw new ParseException("Missing 'secPkiBaseUrl' in the received JSON request " + json, 0);
			}

			Logger.logInfo("Calling secCardAdmin.showInitSmartcardDialog().");
			secCardAdmin = new AdminApplication(true);
			try
			{
				String pdf = secCardAdmin.runInitSmartcard(secPkiBaseUrl, secPkiAccessToken, csrfToken, smartcardOwnerUserName,
					newSmartcardUserPin, smartcardProfileId, null);
				if (null != pdf)
				{
					Logger.logInfo("Putting the PIN letter for '" + smartcardOwnerUserName + "' into the map for a download by the browser.");
					// The service returns the letter Base64-encoded or null. It is stored decoded
					// so the download can send the PDF bytes unchanged.
					pinLetters.put(smartcardOwnerUserName, Base64Codec.decode(pdf));
				}

			}
			catch (InitCanceledException ex)
			{
				// A canceled init is kept, not thrown, so the browser still gets a JSON error with
				// HTTP 500. Any other exception leaves this method without writing a response.
				initException = ex;
				Logger.logInfo("Token init dialog failed with: " + ex.getMessage());
			}
			Logger.logInfo("Returned from secCardAdmin.showInitSmartcardDialog() to initialize a card.");

		}
		else if (isRenew)
		{
			String smartcardRenewalAuthCode = json.getString("smartcardrenewalauthcode");
			if (StringUtil.isNullOrEmpty(smartcardRenewalAuthCode))
			{
				throw new ParseException("Missing 'smartcardrenewalauthcode' in the received JSON request " + json, 0);
			}

			if (StringUtil.isNullOrEmpty(secPkiBaseUrl))
			{
				throw new ParseException("Missing 'secPkiBaseUrl' in the received JSON request " + json, 0);
			}

			Logger.logInfo("Calling secCardAdmin.showInitSmartcardDialog().");
			secCardAdmin = new AdminApplication(true);
			try
			{
				// Renewal passes only the base URL and the auth code. Any PDF it returns is
				// dropped, so it never creates a downloadable letter.
				secCardAdmin.runInitSmartcard(secPkiBaseUrl, null, null, null, null,
					null, smartcardRenewalAuthCode);
			}
			catch (InitCanceledException ex)
			{
				initException = ex;
				Logger.logInfo("Token init dialog failed with: " + ex.getMessage());
			}
			Logger.logInfo("Returned from secCardAdmin.showInitSmartcardDialog() to renew a card.");

		}
		else if (isPinLetterDownload)
		{
			// For "/rest/v1/Smartcard/PinLetter/user1" this yields "user1". A path ending in the
			// slash yields "" and is rejected.
			String smartcardOwnerUserName = requestPath.substring("/rest/v1/Smartcard/PinLetter/".length());
			if (StringUtil.isNullOrEmpty(smartcardOwnerUserName))
			{
				throw new ParseException("Missing 'smartcardOwnerUserName' in the received PIN letter download URL path: " + requestPath, 0);
			}

			// Removing makes each letter downloadable once; a repeated request takes the
			// missing-letter path.
			byte[] pinLetter = pinLetters.remove(smartcardOwnerUserName);
			if (null == pinLetter)
			{
				// A missing letter goes through the same error path as a canceled init: HTTP 500
				// with "errormsg".
				initException = new InitCanceledException("There is no PIN letter to download for '" + smartcardOwnerUserName + "'.");
			}
			else
				resultDocument = new DocumentContent(pinLetter, "pinLetter-" + smartcardOwnerUserName + ".pdf");

		}
		else
		{
			// Nothing is written to the stream; the caller only gets the exception.
			throw new ParseException("Received the unknown request path '" + requestPath + "'.", 0);
		}

		// If the request succeeded, return the PIN letter, if there is one.
		Map<String, Object> result = new HashMap<String, Object>();
		boolean httpStatusOk = true;
		String resultFileName = "secCardAdminResp.json";
		if (initException != null)
		{
			Logger.logWarning("SecCardAdmin REST request failed: " + initException.getMessage());
			result.put("errormsg", (Object) initException.getMessage());
			httpStatusOk = false;
		}
		else if (null != resultDocument)
		{
			Logger.logInfo("Returning the PIN letter generated by SecPKI to the browser.");
		}

		// Return a simple JSON result object. It contains either the error message, or an empty JSON
		// object. The latter signals success. If the result document has not been set yet, return the JSON result object.
		byte[] jsonBytes = Json.toJson(result).getBytes(StandardCharsets.UTF_8);
		// A pending PIN letter is sent instead of the JSON result built above.
		if (null == resultDocument)
		{
			resultDocument = new DocumentContent(jsonBytes, "UTF-8", resultFileName);
		}

		Logger.logInfo("Sending a HTTP " + (httpStatusOk ? "200" : "500") + " response to the dashboard.");
		writeResponse(httpStatusOk, resultDocument, ostream);
		ostream.flush();
	}

	/**
	 * Reads a JSON integer and handles the common errors for an optional JSON integer field.
	 */
	private static Long parseLongField(JsonObject json, String fieldName) throws ParseException
	{
		String idStr = json.getString(fieldName);
		// A missing field gives null, so the field stays optional. Only a value that is present
		// must be an integer.
		if (null == idStr)
			return null;

		Long smartcardProfileId = null;
		try
		{
			// "42" and "+42" both give 42. "", "4.2" or a value beyond the long range fail.
			smartcardProfileId = Long.valueOf(idStr);
		}
		catch (Exception ex)
		{
			Logger.logError("SecPKI's JSON response has an invalid '" + fieldName + "'.");
			Logger.logException(ex);
			throw new ParseException("The dashboard's JSON request contains the '" + fieldName + "' having the value '" + idStr + "' which is no integer: " + ex.getMessage(), 1);
		}

		return smartcardProfileId;
	}

	/**
	 * Writes the HTTP response containing the given document: HTTP 200 if the request succeeded,
	 * otherwise HTTP 500.
	 */
	private static void writeResponse(boolean ok, DocumentContent resultDocument, OutputStream ostream)
		throws IOException
	{
		ResponseBuilder response = ResponseBuilder.of(resultDocument).serverName("SecCardAdmin " + SecSignerVersion.getMajorRelease())
			.status(ok ? 200 : 500).headers(() -> java.util.Collections.singletonList(HttpHeader.of("Access-Control-Allow-Origin", "*")));
		if (!response.isFile())
		{
			Logger.logTrace("Sending data to HTTP client as MIME type " + response.contentType());
		}
		else
		{
			Logger.logTrace("Sending file '" + response.fileName() + "' to HTTP client as MIME type "
				+ response.contentType());
		}
		// The headers go out as text, then the content as raw bytes, so a binary PDF is never
		// passed through a string conversion.
		ostream.write(response.build().getBytes(StandardCharsets.UTF_8));
		ostream.write(resultDocument.getContent());
	}
}
