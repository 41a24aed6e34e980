/*
 * Implements the onboarding endpoints of the /rest/hpp/v1 API, where userId carries an external
 * GUID that links a SecSign ID to the caller's user. POST Start creates a QR onboarding session
 * for an email and GUID and stores the GUID as the session's pairing secret. GET Status later
 * reports "pending" while such a session exists. It reports "success" once a SecSign ID for that
 * GUID exists and, if a deviceId is given, one of its mobile devices matches. Both handlers check
 * the path, then a permission, then write into the shared result map or throw a SecResultException
 * carrying the HTTP status.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;

public class OnboardingRest extends RestRequest implements RequestMarker {

	@Override
	protected Set<Integer> allowedMethods() {
		return methodsGetPostPut;
	}

	@Override
	protected void doGet(RequestContext context, Connection conn) throws SecResultException {
		// Exactly one path parameter is accepted, and it must be Status with case ignored;
		// anything else is a 400.
		if (isUsingRestDefaults() == false || getPathParamCount() != 1)
			throw new SecResultException("Parameters unknown", 400);
		
		if (!getPathParam(0).equalsIgnoreCase("Status"))
			throw new SecResultException("Parameters unknown", 400);
		
		// check permissions
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.hpp.v1.Onboarding.status", context, conn))
			throw new SecResultException(
					"User '" + permissionChecker.getUserName() + "' is not allowed to call REST request /rest/hpp/v1/" + getRequest(),
					401);
		
		String extGuid = getFirstParamValue("userId");
		String deviceId = getFirstParamValue("deviceId");
		if (extGuid != null && !extGuid.isEmpty()) {
			Logger.logTrace("Getting SecSign ID for extGUID " + extGuid);
			SecSignID secSignId = null;
			SecSignIdBL bl = new SecSignIdBL(context, getIdentityProvider());
			try {
				// Looks up the SecSign IDs bound to the GUID in the request organization or the
				// default one; exactly one is expected.
				SecSignID[] existingIds = bl.getSecSignIdsForExtGuid(extGuid, getOrgIdOrDefault(), conn);
				if (existingIds != null && existingIds.length > 0) {
					if (existingIds.length > 1 ) {
						Logger.logError("Found multiple existing SecSign IDs '" + Arrays.toString(existingIds) + "' for GUID '" + extGuid + "'.");
						// This SecResultException is caught by the generic catch below, so the
						// client gets the lookup-failure message, still with status 500.
						throw new SecResultException("Found multiple existing SecSign IDs '" + Arrays.toString(existingIds) + "' for GUID '" + extGuid + "'.", 500);
					}
					Logger.logTrace("Found existing SecSign ID '" + existingIds[0].getUserName() + "' for extGUID '" + extGuid + "'.");
					secSignId = existingIds[0];
				} else
					Logger.logTrace("Didn't found existing SecSign ID for extGUID '" + extGuid + "'.");
			} catch (Exception e) {
				// it was not possible to check the existing users
				Logger.logError("Could not look up the existing SecSign ID for extGUID '" + extGuid + "'.");
				Logger.logException(e);
				throw new SecResultException("Could not look up the existing SecSign ID for extGUID '" + extGuid + "'.", 500);				
			}
			
			Logger.logTrace("Checking onboarding status for extGUID " + extGuid + " and deviceId " + deviceId);
			if (secSignId == null) {
				// SecSign ID not found, check if there is an onboarding session
				Logger.logTrace("SecSign ID not created yet. Will check if there is any pending onboarding session");
				
				// Without a SecSign ID, a pending onboarding is recognized by a session of type
				// 12, the type doPost creates, whose pairing secret equals the GUID; sessions of
				// other classes in the list are skipped.
				List<ServerSession> sessions = context.getSessionStore().getSessionsByType(12, getOrgIdOrDefault());
				if (CollectionUtils.isEmpty(sessions)) {
					// no session found
					throw new SecResultException("No SecSign ID and no onboarding session found.", 404);
				} else {
					for (ServerSession serverSesssion : sessions) {
						if (!(serverSesssion instanceof OnBoardingQrSession))
							continue;
						OnBoardingQrSession session = (OnBoardingQrSession) serverSesssion;
						if (extGuid.equals(session.getPairingSecret())) {
							Logger.logTrace("Found a temp password app onboarding session for SecSign ID username " + session.getUserIdentity() + " and extGUID " + extGuid);
							// A pending answer echoes deviceId, or an empty string when none was
							// given.
							result.put("status", "pending");
							result.put("userId", extGuid);
							result.put("deviceId", deviceId != null ? deviceId : "");
							return;
						}
					}
					throw new SecResultException("No SecSign ID and no onboarding session found.", 404);
				}
			}
			Logger.logTrace("Found a SecSign ID. Will check if deviceId matches.");
			// user found, check deviceId
			try {
				// A null device array is a 500, while an empty array with a deviceId falls through
				// the loop to the 404 below.
				MobileDevice[] mobileDevices = getMobileAuthService().getMobileDevices(secSignId, (Long) null, conn);
				if (mobileDevices == null) {
					// no mobile device found
					Logger.logError("No MobileDevices for SecSign ID " + secSignId.getUserName());
					throw new SecResultException("No MobileDevices for SecSign ID " + secSignId.getUserName(), 500);
				}
				// Without a deviceId, an existing SecSign ID alone counts as success.
				if (deviceId == null || deviceId.isEmpty()) {
					// mobile device found, but deviceId is not given
					Logger.logTrace("Found a SecSign ID " + secSignId.getUserName() + " but no deviceId is given");
					result.put("status", "success");
					result.put("userId", extGuid);
					result.put("deviceId", "");
					return;
				}
				// mobile device found, check deviceId
				for (MobileDevice mobileDevice : mobileDevices) {
					// The client's deviceId must equal the Base64 encoding of a device's id hash
					// bytes; the first match wins.
					String mobileDeviceId = Base64Codec.encode(mobileDevice.getDeviceIdHash().getBytes());
					if (mobileDeviceId.equals(deviceId)) {
						Logger.logTrace("Found a SecSign ID " + secSignId.getUserName() + " with deviceId " + deviceId);
						result.put("status", "success");
						result.put("userId", extGuid);
						result.put("deviceId", deviceId);
						return;
					} else {
						Logger.logTrace("Mobile Device with index " + mobileDevice.getDeviceIndex() + " has deviceId " + mobileDeviceId);
					}
				}
				// no mobile device found with correct deviceId
				Logger.logError("No MobileDevices with deviceId " + deviceId + " found for SecSign ID " + secSignId.getUserName());
				throw new SecResultException("No MobileDevices with deviceId " + deviceId + " found for SecSign ID " + secSignId.getUserName(), 404);
			} catch (SecResultException e1) {
				// Rethrown unchanged so the 404 and 500 results above keep their own status
				// instead of the generic 500 below.
				throw e1;
			} catch (Exception e) {
				// problem getting mobile devices
				Logger.logException(e);
				Logger.logError("Can't get MobileDevices for SecSign ID " + secSignId.getUserName());
				throw new SecResultException("Can't get mobile devices", 500);
			}
		} else {
			throw new SecResultException("Parameter userId not set", 400);
		}
	}

	@Override
	protected void doPost(RequestContext context, Connection conn) throws SecResultException {
		// The same path rule as GET applies, except the only accepted parameter is Start.
		if (isUsingRestDefaults() == false || getPathParamCount() != 1)
			throw new SecResultException("Parameters unknown", 400);
		
		if (getPathParam(0).equalsIgnoreCase("Start")) {
			// check permissions
			if (!permissionChecker.hasPermission("welroren.secsignid.rest.hpp.v1.Onboarding.start", context, conn))
				throw new SecResultException(
						"User '" + permissionChecker.getUserName() + "' is not allowed to call REST request /rest/hpp/v1/" + getRequest(),
						401);
			String username = getFirstParamValue("email");
			String extGuid = getFirstParamValue("userId");
			String pairingUrl = getFirstParamValue("callbackUrl");
			// All three parameters are required, and the 400 message echoes their values.
			if (username == null || username.isEmpty() || extGuid == null || extGuid.isEmpty() || pairingUrl == null || pairingUrl.isEmpty())
				throw new SecResultException("Parameter email, userId or callbackUrl not set. email=" + username + " userId=" + extGuid + " callbackUrl=" + pairingUrl, 400);
			
			// normalize username
			username = normalizeSecSignId(username);

			// check if there is a SecSign ID for this email address
			if (getSecSignId(username.toLowerCase(), false, context, conn) != null) {
				// found an entry with the username, report error to user
				throw new SecResultException("Email " + username + " is already registered", 409);
			}
			// check if there is a SecSign ID for this exGUID
			SecSignIdBL bl = new SecSignIdBL(context, getIdentityProvider());
			try {
				// A GUID already bound to any SecSign ID is a 409 conflict; the rethrow below
				// keeps that status apart from lookup failures.
				SecSignID[] existingIds = bl.getSecSignIdsForExtGuid(extGuid, getOrgIdOrDefault(), conn);
				if (existingIds != null && existingIds.length > 0) {
					Logger.logError("Found existing SecSign ID '" + existingIds[0].getUserName() + "' for extGUID '" + extGuid + "'.");
					throw new SecResultException("UserId " + extGuid + " is already registered for the SecSign ID " + existingIds[0].getUserName(), 409);
				}
			} catch (SecResultException e1) {
				throw e1;
			} catch (Exception e) {
				// it was not possible to check the existing users
				Logger.logError("Could not look up the existing SecSign ID for extGUID '" + extGuid + "'.");
				Logger.logException(e);
				throw new SecResultException("Could not look up the existing SecSign ID for extGUID '" + extGuid + "'.", 500);				
			}
			
			// Active onboarding sessions for the same username are ended first, so the new session
			// replaces any the user already had.
			List<OnBoardingQrSession> sessions = context.getSessionStore().getActiveSessionsByType(username, 12, getOrgIdOrDefault(), OnBoardingQrSession.class);
			if (sessions != null) {
				for (OnBoardingQrSession session : sessions) {
					Logger.logWarning("Found a temp password app onboarding session for username " + username + " extGUID " +
							session.getPairingSecret() + " and callbackUrl " + session.getPairingUrl() + " created at " +
							new Date(session.getCreationTime()) + " with sessionId " + session.getIdentifier() + " and status " +
							session.getStatusName() + ". Will end it to create a new session.");
					session.end();
				}
			}
			Logger.logTrace("Creating a new session with an temporary app password for userName " + username + " extGUID " + extGuid + " and callbackUrl " + pairingUrl);
			
			try {
				// Session type 12 is the type doGet searches, and storing the GUID as pairing
				// secret is how Status later finds this pending session.
				OnBoardingQrSession session = (OnBoardingQrSession) createSession(null, username,
						12, false);
				session.setPairingUrl(pairingUrl);
				session.setPairingSecret(extGuid);				
				result.put("safeAppCode", session.getPassword());
				// The QR code is returned as a PNG data URI, ready to use as an image source.
				result.put("qrCode", "data:image/png;base64," + session.createQrCodeBase64());
				result.put("userId", extGuid);
				
			} catch (SecResultException e) {
				Logger.logException(e);
				// Any failure creating the session becomes a 500 with a generic message, and the
				// cause is only logged.
				throw new SecResultException("Can't create server session", 500);
			}
		} else {
			throw new SecResultException("Parameters unknown", 400);
		}
	}

	@Override
	protected void doDelete(RequestContext context, Connection conn) throws SecResultException {
		throw methodNotAllowed();
	}

	@Override
	public StringBuilder createHtml() {
		// no pattern file
		return null;
	}

	/**
	 * Normalize the given SecSign Id - removes blanks and fixes not-allowed chars.
	 *
	 * @param secSignID the online ID name to normalize
	 * @return the normalized online ID name or null if the argument was null
	 */
	public static String normalizeSecSignId(String secSignID) {
		// A null argument returns null, and an empty string returns an empty string.
		if (secSignID == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(secSignID.length());
		boolean isChanged = false;
		String allowedChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_.@";
		for (int i = 0; i < secSignID.length(); i++) {
			if ((int) secSignID.charAt(i) == 223) {
				// "ß" gets converted to "ss"
				isChanged = true;
				result.append("ss");
			} else if (allowedChars.indexOf(secSignID.charAt(i)) != -1) {
				// char allowed
				result.append(secSignID.charAt(i));
			} else {
				// char not allowed
				isChanged = true;
			}
		}
		// isChanged only controls this trace message; the returned value is the same either way.
		if (isChanged)
			Logger.logTrace("Removed not allowed chars in SecSignID '" + secSignID + "'. New ID is '" + result + "'.");
		return result.toString();
	}
	
}
