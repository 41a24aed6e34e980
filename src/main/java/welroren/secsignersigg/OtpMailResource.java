/*
 * Sends a one-time password by e-mail for a SecSign ID, or verifies an entered one. It answers
 * only GET requests, and only when the licence enables mail OTP. The number of path segments
 * selects the action: two segments (Verify or the older valid, then the OTP) verify the code, and
 * none sends a mail to the given address with an optional URL. Each helper checks its own
 * permissions, resolves the SecSign ID and passes the caller's IP, user agent, user ID and
 * organisation to the manager.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Collections;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

/**
 * Creates a mail with an OTP that the user got to an e-mail address or checks the entered OTP.
 */
public class OtpMailResource extends RestRequest implements RequestMarker {

	@Override
	protected Set<Integer> allowedMethods() {
		return getOnlyMethods;
	}

	@Override
	protected void doGet(RequestContext ctx, Connection connection) throws SecResultException {
		// Only available with a license that supports mail otp!
		if (!ctx.getLicence().isMailOtpEnabled()) {
			// The licence is checked before any parameter is read, so an unlicensed server answers
			// 503 even to malformed requests.
			Logger.logError("E-mail OTP is not enabled in your licence file. Please call WelroRen for a licence upgrade.");
			throw new RestException("Mail OTP not enabled on the server.", 503);
		}

		// For example, /Verify/123456 has two segments. One segment, or three or more, ends in
		// wrongParameterCount.
		if (getPathParamCount() == 2) {
			if ("Verify".equalsIgnoreCase(getPathParam(0)) || "valid".equalsIgnoreCase(getPathParam(0))) {
				// The old segment name still works but logs a deprecation warning on each call.
				if ("valid".equalsIgnoreCase(getPathParam(0))) {
					Logger.logWarning("Deprecated url '" + getFullPath() + "' called. Client should use 'Verify' instead of 'valid': /rest/v2/OTP/Verify/<otp>");
				}
				String otp = getPathParam(1);
				if (otp == null || otp.isEmpty()) {
					throw new RestException("Empty OTP received to validate.", 400);
				}

				String secsignId = getFirstParamValue(new String[] { "secsignid" });
				if (secsignId == null || secsignId.isEmpty()) {
					throw new RestException("Empty SecSign ID user name for OTP to validate.", 400);
				}

				verifyMailOtp(secsignId, otp, ctx, connection);
			} else {
				throw unknownParameter();
			}
		} else if (getPathParamCount() == 0) {
			String secsignId = getFirstParamValue(new String[] { "secsignid" });
			if (secsignId == null || secsignId.isEmpty()) {
				throw new RestException("Empty SecSign ID user name for OTP to send via e-mail.", 400);
			}

			String email = getFirstParamValue(new String[] { "email" });
			if (email == null || email.isEmpty()) {
				throw new RestException("Empty e-mail address received to send an OTP to.", 400);
			}

			// The URL is optional. When it is given, sendMailOtp requires an additional
			// permission.
			String url = getFirstParamValue(new String[] { "url" });

			sendMailOtp(secsignId, email, url, ctx, connection);
		} else {
			throw wrongParameterCount();
		}
	}

	@Override
	protected void doPost(RequestContext ctx, Connection connection) throws RestException {
		// POST and DELETE are refused. All actions go through GET.
		throw methodNotAllowed();
	}

	@Override
	protected void doDelete(RequestContext ctx, Connection connection) throws RestException {
		throw methodNotAllowed();
	}

	private final void verifyMailOtp(String secsignIdUsername, String otp, RequestContext ctx, Connection connection) throws SecResultException {
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v2.OTP.verifyOTP", ctx, connection)) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to verify an OTP sent via e-mail.",
					403);
		}
		SecSignIdManager mobileAuthService = getMobileAuthService();
		SecSignID secsignid = getSecSignId(secsignIdUsername, ctx, connection);

		InetAddress remoteEndpoint = getRemoteAddress();
		String remoteIP = (remoteEndpoint != null) ? remoteEndpoint.getHostAddress() : null;
		String uid = getRequest().getUserAgent();

		boolean mailOtpSent = false;
		boolean mailOtpValid = false;
		try {
			// exists comes from isSecSignIdOtpValid and valid from the verification itself. Both
			// are computed before the result is built.
			mailOtpSent = mobileAuthService.isSecSignIdOtpValid(secsignid, permissionChecker.getCurrentUser().getId(), getOrgId(), connection);
			mailOtpValid = mobileAuthService.verifySecSignIdEmailOtp(secsignid, otp, remoteIP, uid, permissionChecker.getCurrentUser().getId(),
					getOrgId(), connection);
		} catch (AuthSessionException se) {
			Logger.logException(se);
			// A manager error does not fail the request. It reports false for both valid and
			// exists.
			mailOtpValid = false;
			mailOtpSent = false;
		}
		if (mailOtpValid) {
			try {
				// The licence counter is recorded only for a valid OTP. If recording fails, the
				// response is 403 even though the code was correct.
				LicenceCounters.getInstance().recordMailOtpLogin();
			} catch (SecSignerException se) {
				Logger.logException(se);
				throw new RestException("Could not approve the Mail log-in due to a license problem: " + se.getMessage(), 403);

			}
		}
		// Both keys are always present in a successful response.
		result.put("valid", mailOtpValid);
		result.put("exists", mailOtpSent);
	}

	private final void sendMailOtp(String secsignIdUsername, String email, String url, RequestContext ctx, Connection connection)
			throws SecResultException {

		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v2.OTP.sendOTPByEmail", ctx, connection)) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to send an OTP via mail.", 403);
		}
		// Sending with a URL needs both the basic send permission and this URL permission.
		if ((url != null) && !permissionChecker.hasPermission("welroren.secsignid.rest.v2.OTP.sendOTPByEmailWithURL", ctx, connection)) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to send an OTP via mail with URL.",
					403);
		}

		SecSignIdManager mobileAuthService = getMobileAuthService();
		SecSignID secsignid = getSecSignId(secsignIdUsername, ctx, connection);

		InetAddress remoteEndpoint = getRemoteAddress();
		String remoteIP = (remoteEndpoint != null) ? remoteEndpoint.getHostAddress() : null;
		String uid = getRequest().getUserAgent();
		try {
			// The URL is passed as a single-entry map under the key "URL", or as null when absent.
			mobileAuthService.sendEmailOtp(secsignid, email, url == null ? null : Collections.singletonMap("URL", url), remoteIP, uid, permissionChecker.getCurrentUser().getId(),
					getOrgId(), connection);
		} catch (Exception se) {
			Logger.logException(se);
			Logger.logError("Can't send e-mail with OTP: " + se.getMessage());
			throw new RestException("Can't send e-mail with OTP.", 400);
		}
	}

	@Override
	public StringBuilder createHtml() {
		// No HTML form exists for this resource, so null is returned.
		return null;
	}

}
