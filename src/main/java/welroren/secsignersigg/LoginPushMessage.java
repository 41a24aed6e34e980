/*
 * Builds the JSON payload for a login push, with a localizable alert, the login category and type
 * 1.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

/**
 * A Login message that can be sent to Apple clients.
 *
 */
public class LoginPushMessage extends PushMessage {

	private String userName;
	private int authSessionType;

	public LoginPushMessage(byte[] deviceToken, String userName, long deviceIndex, Long orgId,
			String loginName, String host, int authSessionType) {
		super(deviceToken, userName, host, deviceIndex, orgId);
		// The field holds the login name; the userName parameter goes to the superclass as the id.
		this.userName = loginName;
		this.authSessionType = authSessionType;
	}
	
	@Override
	public String buildPayload() {
		Map<String, Object> payloadMap = new HashMap<>();
		Map<String, Object> apsMap = new HashMap<>();
		payloadMap.put("aps", apsMap);
		
		Map<String, Object> alertMap = new HashMap<>();
		apsMap.put("alert", alertMap);
		alertMap.put("body", "Authentication requested");
		alertMap.put("loc-key", "aps/newsession");
		// The localization arguments are the login name first, then the id.
		alertMap.put("loc-args", new String[] {userName, getId()});
		apsMap.put("sound", "default" );
		apsMap.put("category", "loginCategory" );
		apsMap.put("mutable-content", 1);
		// Type 1 marks a login message, set as a top-level key outside "aps".
		payloadMap.put("type", Integer.valueOf(1));
		payloadMap.put("id", getId());

		if (expiry != null) {
			payloadMap.put("expiry", expiry);
		}
		if (getHost() != null) {
			payloadMap.put("host", getHost());
		}
		if (authSessionType != 0) {
			payloadMap.put("authSessionType", authSessionType);
		}
		return Json.toJson(payloadMap, false, true);
	}
}
