/*
 * Reads or changes the mobile phone number of a SecSign ID over REST. A GET request, or a POST
 * request with the path GetPhoneNumber, returns the stored number. A change takes two POST calls
 * in a fixed order. Start ends any open type-17 server sessions for the ID, opens a new one that
 * stores the new number as its connection ID, and sends an SMS code. Confirm finds that single
 * session, checks the code and, if it is valid, starts an auth session that carries a
 * ChangeMobilePhoneNumberAction with the stored number, then ends the server session.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * Manages the mobile phone number of a SecSign ID.
 */
public class MobilePhoneNumberResource extends RestRequest {

	@Override
	protected Set<Integer> allowedMethods() {
		return methodsGetPost;
	}

	@Override
	protected void doGet(RequestContext ctx, Connection connection) throws SecResultException {
		readMobilePhoneNumber(ctx, connection);
	}

	/**
	 * Access has two tiers. The base permission is always needed. A caller without a passwordtoken
	 * also needs the ForAllUsers permission, while a caller with a token must have it validated
	 * against the looked-up ID. The result key mobilephonenumber is always set.
	 */
	public void readMobilePhoneNumber(RequestContext ctx, Connection connection) throws SecResultException {
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v2.MobilePhoneOnBoarding.getPhoneNumber", ctx, connection)) {
			throw new RestException("User '" + permissionChecker.getUserName()
					+ "' is not allowed to get the mobile phone number of a secsign id.", 403);
		}
		SecSignID secsignid = getSecSignId(getFirstParamValue(new String[] { "secsignid" }), true, ctx, connection);

		String passwordToken = getFirstParamValue(new String[] { "passwordtoken" });
		if (passwordToken == null) {
			if (!permissionChecker.hasPermission("welroren.secsignid.rest.v2.MobilePhoneOnBoarding.getPhoneNumberForAllUsers", ctx,
					connection)) {
				throw new RestException("User '" + permissionChecker.getUserName()
						+ "' is not allowed to get the mobile phone number of a secsign id.", 403);
			}
		} else {
			DeviceManagementServlet.validatePasswordToken(passwordToken, secsignid);
		}

		try {
			IdProfile idProfile = getMobileAuthService().getIdProfile(secsignid, connection);
			// A missing profile and a profile without a number both give an empty string, so
			// clients never receive a null value.
			String mobileNumber = (idProfile != null) ? idProfile.getMobilPhoneNr() : null;
			if (mobileNumber == null) {
				mobileNumber = "";
			}
			result.put("mobilephonenumber", mobileNumber);
		} catch (AuthSessionException error) {
			Logger.logException(error);
			// A failed profile lookup is reported as a client error (400), not a server error.
			throw new RestException("Can't get profile for SecSign ID " + secsignid.getUserName() + ": " + error.getMessage(), 400);
		}
	}

	@Override
	protected void doPost(RequestContext ctx, Connection connection) throws SecResultException {
		// The phone number can also be read by a POST request with the command GetPhoneNumber
		if (isUsingRestDefaults() && getPathParam(0).equalsIgnoreCase("GetPhoneNumber")) {
			readMobilePhoneNumber(ctx, connection);
		} else {
			// The Start and Confirm commands repeat the read path's two-tier check, using the
			// change-process permissions.
			if (!permissionChecker.hasPermission("welroren.secsignid.rest.v2.MobilePhoneOnBoarding.startChangePhoneNumberProcess", ctx,
					connection)) {
				throw new RestException("User '" + permissionChecker.getUserName()
						+ "' is not allowed to change the mobile phone number of a secsign id.", 403);
			}

			SecSignID secsignid = getSecSignId(getFirstParamValue(new String[] { "secsignid" }), true, ctx, connection);

			String passwordToken = getFirstParamValue(new String[] { "passwordtoken" });
			if (passwordToken == null) {
				if (!permissionChecker.hasPermission(
						"welroren.secsignid.rest.v2.MobilePhoneOnBoarding.startChangePhoneNumberProcessForAllUsers", ctx, connection)) {
					throw new RestException("User '" + permissionChecker.getUserName()
							+ "' is not allowed to change the mobile phone number of a secsign id.", 403);
				}
			} else {
				DeviceManagementServlet.validatePasswordToken(passwordToken, secsignid);
			}

			String baseUrl = getServerBaseUrl();
			// Longer URLs are cut to their first 255 characters, so a 300-character base URL keeps
			// characters 0 to 254.
			if (baseUrl.length() > 255) {	// Limited to 255 characters
				baseUrl = baseUrl.substring(0, 255);
			}

			InetAddress clientEndpoint = getRemoteAddress();
			// The IP is null when the remote address is unknown. It is passed as-is to both the
			// SMS send and the OTP check.
			String clientIP = clientEndpoint != null ? clientEndpoint.getHostAddress() : null;
			String uid = getRequest().getUserAgent();

			if (isUsingRestDefaults() && getPathParam(0).equalsIgnoreCase("Start")) {
				// Start the confirmation process of a new mobile phone number
				String mobileNumber = getFirstParamValue(new String[] { "mobilephonenumber" });
				// A missing value and values shorter than three characters, such as "12", are both
				// rejected.
				if (mobileNumber == null || mobileNumber.length() < 3) {
					throw new RestException("Mobile Phone Number not given", 400);
				}

				// Start a new change mobile phone number process (session type 17)
				@SuppressWarnings("unchecked")
				List<InstallerConnection> openServerSessions = ctx.getSessionStore()
						.getActiveSessionsByType(secsignid.getUserName(), 17, getContextId(), InstallerConnection.class);
				// End all existing sessions
				if (openServerSessions != null) {
					// Ending every earlier session leaves at most one open type-17 session per ID,
					// and Confirm requires exactly one.
					for (InstallerConnection existingSession : openServerSessions) {
						Logger.logWarning("Found a change mobile phone number session for username " + secsignid.getUserName()
								+ " and new phone number "
								+ RequestContext.getInstance().getSettings().maskPhoneNumberIfHidden(existingSession.getConnectionId())
								+ " created at " + new Date(existingSession.getCreationTime())
								+ " with sessionId " + existingSession.getIdentifier() + " and status " + existingSession.getStatus()
								+ ". Will end it to create a new session.");
						existingSession.end();
					}
				}

				// Create new session
				Logger.logTrace("Creating a new change mobile phone number session for userName " + secsignid.getUserName()
						+ " and new phone number " + RequestContext.getInstance().getSettings().maskPhoneNumberIfHidden(mobileNumber));
				InstallerConnection serverSession;
				try {
					// The new number is kept in the server session's connection ID. Confirm later
					// reads it from there, not from its own request parameters.
					serverSession = (InstallerConnection) startSession(null, secsignid.getUserName(), 17, false);
					serverSession.setConnectionId(mobileNumber);
				} catch (RestException error) {
					Logger.logException(error);
					throw new RestException("Can't create server session", 500);
				}

				// Start mobile authentication (sending SMS)
				try {
					// A failed send is reported as 500. The server session created just before is
					// still open at that point.
					getMobileAuthService().sendSmsConfirmationCode(secsignid, true, mobileNumber,
							clientIP, uid, getContextId(), Integer.valueOf(57), connection);
				} catch (AuthSessionException error) {
					Logger.logException(error);
					Logger.logError("Can't send SMS OTP: " + error.getMessage());
					throw new RestException("Can't send SMS OTP", 500);
				}
			} else if (isUsingRestDefaults() && getPathParam(0).equalsIgnoreCase("Confirm")) {
				// Confirm a started confirmation process
				String smsotp = getFirstParamValue(new String[] { "smsotp" });
				if (smsotp == null) {
					throw new RestException("SMS OTP not given", 400);
				}

				// Check for the existence of a corresponding server session (change mobile phone number process)
				@SuppressWarnings("unchecked")
				List<InstallerConnection> changeMFASessions = ctx.getSessionStore()
						.getActiveSessionsByType(secsignid.getUserName(), 17, getContextId(), InstallerConnection.class);
				// No session (for example, Confirm called without a prior Start) or more than one
				// session both give 400.
				if (changeMFASessions == null || changeMFASessions.size() != 1) {
					throw new RestException("No matching change mobile number server session found for SecSign ID " + secsignid.getUserName(),
							400);
				}
				InstallerConnection serverSession = changeMFASessions.get(0);
				Logger.logTrace("Found a change mobile phone number session for username " + secsignid.getUserName()
						+ " and new phone number "
						+ RequestContext.getInstance().getSettings().maskPhoneNumberIfHidden(serverSession.getConnectionId())
						+ " created at " + new Date(serverSession.getCreationTime())
						+ " with sessionId " + serverSession.getIdentifier() + " and status " + serverSession.getStatus() + ".");

				// Check whether the SMS OTP was correct
				boolean valid;
				try {
					valid = getMobileAuthService().checkSmsOtp(secsignid, smsotp, clientIP, uid, getContextId(), connection);
					// otpvalid is set for both outcomes. A wrong code returns normally with false
					// and leaves the server session open, so Confirm can be called again.
					if (valid)
						result.put("otpvalid", Boolean.TRUE);
					else
						result.put("otpvalid", Boolean.FALSE);
				} catch (AuthSessionException error) {
					Logger.logException(error);
					Logger.logError("Can't check SMS OTP: " + error.getMessage());
					throw new RestException("Can't check SMS OTP", 500);
				}

				if (valid) {
					Logger.logTrace("Mobile phone number was successfully confirmed by SMS OTP. Will start"
							+ " AuthSession to authenticate the change to the new phone number");
					// Use the new mobile number stored in the server session
					String newMobileNumber = serverSession.getConnectionId();
					String serviceDisplayName = "SecSign ID REST";
					String serviceURL = "SecSign ID Server";

					IdProfile idProfile;
					try {
						idProfile = getMobileAuthService().getIdProfile(secsignid, connection);
					} catch (AuthSessionException error) {
						Logger.logException(error);
						Logger.logError("Can't get IdProfile: " + error.getMessage());
						throw new RestException("Can't get IdProfile", 500);
					}
					AuthMessage aMessage;
					// The German text is chosen when the profile language maps to the same
					// language ID as "de". A null profile or any other language gets English.
					if (idProfile != null && LanguageDao.getLanguageId(idProfile.getLanguage()) == LanguageDao.getLanguageId("de")) {
						aMessage = new AuthMessage("Bitte best\u00e4tigen Sie die \u00c4nderung Ihrer Mobilnummer.",
								"Bitte best\u00e4tigen Sie die \u00c4nderung Ihrer Mobilnummer zu " + newMobileNumber + ".", null);
					} else {
						aMessage = new AuthMessage("Please confirm new phone number.",
								"Please confirm the change to the new mobile phone number " + newMobileNumber + ".", null);
					}

					// start a new mobile auth session with the SecSign ID REST app
					List excludedChannels = null;
					// The number is not written to the profile here. It only travels to the auth
					// session inside this action.
					List messageServices = new ArrayList<>(1);
					messageServices.add(new ChangeMobilePhoneNumberAction(newMobileNumber));
					AuthSession authSession = requestAuthSession(secsignid.getUserName(), serviceURL, baseUrl, serviceDisplayName,
							serviceURL, false, true, false, aMessage, 0, excludedChannels, messageServices, connection);
					// The client receives the auth session ID so it can follow the approval.
					result.put("authsessionid", authSession.getId());

					// Associate authSession with serverSession and end it
					Logger.logTrace("AuthSession started. Will end the change mobile phone number server session");
					// The auth session is attached to the server session before the server session
					// is ended.
					serverSession.setAuthSession(authSession);
					serverSession.end();
				}
			} else {
				// Any other first path segment is rejected.
				throw wrongParameterCount();
			}

		}
	}

	@Override
	protected void doDelete(RequestContext ctx, Connection connection) throws RestException {
		// DELETE is never accepted.
		throw methodNotAllowed();
	}

	@Override
	public StringBuilder createHtml() {
		// This resource has no HTML form and returns null.
		return null;
	}

}
