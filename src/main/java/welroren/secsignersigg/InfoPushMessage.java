/*
 * Builds the JSON payload for an info push, with the caller's text as the alert body and type 4 at
 * the top level.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

/**
 * An Info message that can be sent to Apple clients.
 *
 */
public class InfoPushMessage extends PushMessage {

	private String body;
	private int authSessionType;

	public InfoPushMessage(final byte[] deviceToken, final String id, final long deviceIndex,
			final Long orgId, final String host, final String body, final int authSessionType) {
		super(deviceToken, id, host, deviceIndex, orgId);
		this.body = body;
		this.authSessionType = authSessionType;
	}
	
	@Override
	public String buildPayload() {
		Map<String, Object> payloadMap = new HashMap<>();
		Map<String, Object> apsMap = new HashMap<>();
		payloadMap.put("aps", apsMap);
		
		Map<String, Object> alertMap = new HashMap<>();
		apsMap.put("alert", alertMap);
		alertMap.put("body", this.body);
		apsMap.put("sound", "default" );
		apsMap.put("mutable-content", 1);
		// Type 4 marks an info message; the login and transaction payloads use 1 and 3.
		payloadMap.put("type", Integer.valueOf(4));
		payloadMap.put("id", getId());

		// expiry is null until setExpiry is called, and then the key is left out.
		if (expiry != null) {
			payloadMap.put("expiry", expiry);
		}
		if (getHost() != null) {
			payloadMap.put("host", getHost());
		}
		// A zero session type is left out of the payload.
		if (authSessionType != 0) {
			payloadMap.put("authSessionType", authSessionType);
		}
		return Json.toJson(payloadMap, false, true);
	}
}
