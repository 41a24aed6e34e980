/*
 * Push message telling a user that their ID was restored on a new device. The constructor stores
 * the device and restore details alongside what PushMessage keeps. buildPayload turns them into a
 * JSON notification with a readable alert body, a localization key and arguments, plus data fields
 * for the app.
 */
package welroren.secsignersigg;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import welroren.mobile.bo.MobileDeviceType;

public class RestoredIdPush extends PushMessage {

	private Date restoreDate;
	private String deviceName;
	/**
	 * Sent raw in the payload and also turned into a display name through MobileDeviceType.
	 */
	private int deviceType;
	private int authSessionType;

	public RestoredIdPush(byte[] sDeviceToken, String userName, long secappID,
						  Long organizationId, String deviceName, int deviceType,
						  Date restoreDate, String host, int authSessionType) {
		super(sDeviceToken, userName, host, secappID, organizationId);
		this.deviceName = deviceName;
		this.deviceType = deviceType;
		this.restoreDate = restoreDate;
		this.authSessionType = authSessionType;
	}

	@Override
	public String buildPayload() {
		// All formats use the JVM default time zone and locale; the combined pattern goes into the
		// body and the restoreDate field, and the split ones go into loc-args.
		final DateFormat restoreDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
		final DateFormat restoreYearFormat = new SimpleDateFormat("yyyy");
		final DateFormat restoreMonthFormat = new SimpleDateFormat("MM");
		final DateFormat restoreDayFormat = new SimpleDateFormat("dd");
		final DateFormat restoreTimeFormat = new SimpleDateFormat("HH:mm");

		final Map<String, Object> payloadMap = new HashMap<>();
		final Map<String, Object> apsMap = new HashMap<>();
		payloadMap.put("aps", apsMap);

		final Map<String, Object> alertMap = new HashMap<>();
		apsMap.put("alert", alertMap);

		final String sBody = "Your Acme ID \"" + getId() + "\" was restored on a new " + getDeviceTypeName() +
				" \"" + deviceName + "\" (" + restoreDateFormat.format(restoreDate) + ")";
		alertMap.put("body", sBody);
		alertMap.put("loc-key", "aps/restoredid");
		// The loc-args order is id, device type name, device name, year, month, day and time, so
		// the client can rebuild the message in its own language and date order.
		final String[] locArgs = new String[7];
		locArgs[0] = getId();
		locArgs[1] = getDeviceTypeName();
		locArgs[2] = deviceName;
		locArgs[3] = restoreYearFormat.format(restoreDate);
		locArgs[4] = restoreMonthFormat.format(restoreDate);
		locArgs[5] = restoreDayFormat.format(restoreDate);
		locArgs[6] = restoreTimeFormat.format(restoreDate);
		alertMap.put("loc-args", locArgs);
		apsMap.put("sound", "default");
		apsMap.put("mutable-content", 1);
		payloadMap.put("type", 2);
		payloadMap.put("id", getId());
		payloadMap.put("deviceName", deviceName);
		payloadMap.put("deviceType", deviceType);
		payloadMap.put("restoreDate", restoreDateFormat.format(restoreDate));
		// expiry, host and authSessionType are added only when set, and an authSessionType of 0 is
		// left out.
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

	private String getDeviceTypeName() {
		return MobileDeviceType.deviceTypeName(deviceType);
	}

}
