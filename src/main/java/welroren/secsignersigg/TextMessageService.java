package welroren.secsignersigg;

import java.sql.Connection;

import welroren.user.bo.IdProfile;

/**
 * Sends test text messages (SMS) through the SMS provider of an organisation, to check its
 * settings.
 */
public class TextMessageService {

	/** The text of a test message. */
	static final String TEST_TEXT = "This is a test message of your ID server.";

	private final RequestContext ctx;

	public TextMessageService(RequestContext ctx, DaoConfig session) {
		this.ctx = ctx;
	}

	/**
	 * Sends the test message to the mobile phone number in the profile of a SecSign ID.
	 *
	 * @return {@code false} if the profile has no mobile phone number
	 */
	public boolean send(String secSignId, Long orgId, Connection conn) throws SecSignerException {
		IdProfile profile = ctx.getIdentityManager().getIdProfile(secSignId, orgId);
		// A missing profile or number returns false without sending or throwing.
		if (profile == null || StringUtil.isNullOrEmpty(profile.getMobilPhoneNr())) {
			Logger.warn("No mobile phone number to send a text message to '" + secSignId + "'.");
			return false;
		}
		// A send failure propagates to the caller here, unlike in sendSms.
		SmsSender.sendSms(new SmsMessage(profile.getMobilPhoneNr(), TEST_TEXT), orgId, null, conn);
		return true;
	}

	/**
	 * Sends the test message to each number; a failed number is logged and, with <code>stopOnFailure</code>,
	 * ends the sending.
	 *
	 * @return whether the message was sent to all numbers
	 */
	public boolean sendSms(String[] numbers, boolean stopOnFailure, Long orgId, Connection conn) {
		// An empty array sends nothing and returns true.
		boolean allSent = true;
		for (String number : numbers) {
			try {
				SmsSender.sendSms(new SmsMessage(number, TEST_TEXT), orgId, null, conn);
			}
			catch (SecSignerException e) {
				// Only SecSignerException is caught; any other exception ends the loop and
				// propagates.
				Logger.error("Cannot send a text message to " + number + ": " + e.getMessage());
				allSent = false;
				if (stopOnFailure) {
					// The remaining numbers are not tried.
					break;
				}
			}
		}
		return allSent;
	}
}
