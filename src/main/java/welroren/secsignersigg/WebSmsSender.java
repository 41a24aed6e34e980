/*
 * Sends one SMS by POSTing a JSON body with a bearer token to a REST endpoint, then reads
 * statusMessage, statusCode and smsCount from the JSON reply. A transport failure, a missing
 * field, an unparseable reply or any status code other than 2000 or 2001 ends in
 * SecSignerException.
 */
package welroren.secsignersigg;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WebSmsSender extends SmsSender {
	
	private String bearerToken;
	private TlsClientSessionCache httpClient;
	private String callbackUrl;
	/**
	 * The limit is kept as text, so the JSON body carries it as a string; for example, 3 becomes
	 * "3".
	 */
	private String maxSmsPerMessage;
	
    public WebSmsSender(String bearerToken, TlsClientSessionCache httpClient, String callbackUrl, int maxSmsPerMessage) {
    	this.bearerToken = bearerToken;
    	this.httpClient = httpClient;
    	this.callbackUrl = callbackUrl;
    	this.maxSmsPerMessage = String.valueOf(maxSmsPerMessage);
    }
	
    @Override
    protected void deliver(String originator, SmsMessage msg) throws SecSignerException {
    	String url = "https://api.websms.com/rest/smsmessaging/text";
    	
		Map<String, String> headers = new HashMap<>();
		headers.put("Authorization", "Bearer " + bearerToken);
		
		Map<String, Object> body = new HashMap<>();
		// The recipient list always holds exactly one recipient.
		body.put("recipientAddressList", new String [] {msg.getRecipient()});
		// Without an originator, both sender fields are left out of the body.
		if (null != originator) {
			body.put("senderAddress", originator);
			body.put("senderAddressType", "alphanumeric");
		}
		body.put("messageContent",  msg.getText());
		body.put("maxSmsPerMessage", maxSmsPerMessage);
		if (null != callbackUrl) {
			body.put("notificationCallbackUrl", callbackUrl);
		}
		byte[] bytesBody = Json.toJson(body).getBytes(StandardCharsets.UTF_8);
		DocumentContent response;
		String rawResponse = null;
		try {
			// The session cache given to the constructor is passed to the request. Any failure
			// here is logged and rethrown with the URL.
			response = HttpClient.httpRequest(url, "POST", headers, bytesBody, "application/json", false, true, this.httpClient, 0, Integer.MAX_VALUE, null, false);
		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("Could not send a TextSmsSendRequest request to websms at " + url + ": " + e.getMessage());
		}
		try {
			String mimeType = response.getTitle();
			// The response title is used as the charset name, falling back to UTF-8. An unknown
			// name lands in the UnsupportedEncodingException handler.
			rawResponse = new String(response.getContent(), (null == mimeType) ? "UTF-8" : mimeType);
			JsonObject versatileData = JsonParser.parse(rawResponse);
			String statusMessage = versatileData.getString("statusMessage");
			if (null == statusMessage) {
				throw new SecSignerException("Missing statusMessage in the TextSmsSendRequest response of websms at " + url + ": " + rawResponse);
			}
			JsonValue2 jsonStatusCode = versatileData.getJsonValue("statusCode");
			if (null == jsonStatusCode) {
				throw new SecSignerException("Missing statusCode in the TextSmsSendRequest response of websms at " + url + ": " + rawResponse);
			}
			int statusCode = jsonStatusCode.getLong().intValue();
			// Codes 2000 and 2001 are logged as sent and queued; every other code throws with the
			// returned message.
			switch (statusCode) {
			case 2000:
				Logger.logInfo("websms has sent the SMS with message " + statusMessage);
				break;
			case 2001:
				Logger.logInfo("websms has queued the SMS with message " + statusMessage);
				break;
			default:
				throw new SecSignerException("websms has returned the error status code " + statusCode + " with message '" + statusMessage + "'.");
			}
			JsonValue2 jsonSmsCount = versatileData.getJsonValue("smsCount");
			// smsCount is checked only after a success code, and if it is missing the call still
			// throws.
			if (null == jsonSmsCount) {
				throw new SecSignerException("Missing smsCount in the TextSmsSendRequest response of websms at " + url + ": " + rawResponse);
			}
			int smsCount = jsonSmsCount.getLong().intValue();
			if (smsCount > 1) {
				Logger.logInfo("websms has sent " + smsCount + " SMS for this message");
			}
		} catch (JsonException e) {
			String errMessage = "Unparseable response for the TextSmsSendRequest request from websms at " + url + ": " + rawResponse;
			Logger.logError(errMessage);
			Logger.logException(e);
			throw new SecSignerException(errMessage + ": " + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			String errMessage = "Unsupported encoding of the response for the TextSmsSendRequest request from websms at " + url + ": "
					+ rawResponse;
			Logger.logError(errMessage);
			Logger.logException(e);
			throw new SecSignerException(errMessage + ": " + e.getMessage());
		}
    }
}
