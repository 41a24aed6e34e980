package welroren.secsignersigg;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.secsignersigg.SecSignLoginSession.SessionState;

/**
 * This REST handler performs the login step with a TOTP and a password.
 */
public class TotpLoginHandler extends AbstractRestHandler implements RequestMarker {

	@Override
	protected Set<Integer> allowedMethods() {
		return methodsGetPostPut;
	}

	@Override
	public StringBuilder createHtml() {
		return null;
	}

	@Override
	protected void doGet(RequestContext context, Connection connection) throws SecResultException {
		ServerSession authSession = getSession();
		// An active authenticated session, a missing session or a session that may proceed is
		// answered with a redirect to the root. The checks below are then skipped.
		if (null != authSession && authSession.isActive() || session == null || ((SecSignLoginSession) session).canProceedFromForward()) {
			result.clear();
			result.put("sendredirect", "/");
			return;
		}
		SecSignLoginSession onboardingSession = (SecSignLoginSession) session;
		// A null session has already been redirected above. Any other
		// session in the wrong state or login method is forwarded to the LOGIN step with
		// TOTP_WITH_PW.
		if (!SecSignLoginSession.checkSessionAllowed(session, SessionState.LOGIN, LoginMethod.TOTP_WITH_PW)) {
			if (onboardingSession == null) {
				throw new RestException("This request is not allowed! Error code: LOGIN-RTL-G1");
			} else {
				result.putAll(onboardingSession.forwardToStep(SessionState.LOGIN, LoginMethod.TOTP_WITH_PW));
			}
		}
	}

	@Override
	protected void doPost(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
		SecSignLoginSession onboardingSession = (SecSignLoginSession) session;
		if (!SecSignLoginSession.checkSessionAllowed(session, SessionState.LOGIN, LoginMethod.TOTP_WITH_PW)) {
			if (onboardingSession == null) {
				// bad session state or wrong login method
				throw new RestException("This request is not allowed! Error code: LOGIN-RTL-G2");
			} else {
				result.putAll(onboardingSession.forwardToStep(SessionState.LOGIN, LoginMethod.TOTP_WITH_PW));
				return;
			}
		}
		String otp = getFirstParamValue("otp");
		String userName = onboardingSession.getUserName();

		// An empty OTP is answered with HTTP 500 and a localized message, not with a bad request.
		if (StringUtil.isNullOrEmpty(otp))
			throw new RestException(CertificateMessages.getMessageForLanguage(getLanguage(), 50004031), HttpURLConnection.HTTP_INTERNAL_ERROR);

		SecSignID secSignID = getSecSignId(userName, context, connection);
		boolean result;
		try {
			String clientName = getServerBaseUrl();
			// The server base URL is cut to 255 characters before it is passed on as the client
			// name.
			if (clientName.length() > 255)
				clientName = clientName.substring(0, 255);
			InetAddress clientAddress = getClientAddress();
			String clientIpAddress = clientAddress == null ? null : clientAddress.getHostAddress();
			String clientUserAgent = getRequest().getUserAgent();
			// Any failure of the validation, including a failed lookup, is rethrown as HTTP 500.
			result = getMobileAuthService().verifyTotp(secSignID, otp, clientIpAddress, clientName, clientUserAgent, getOrgId(), connection);
		} catch (Exception mdse) {
			Logger.logExceptionWithMessage(mdse, "Cannot validate TOTP: " + mdse.getMessage());
			throw new RestException(mdse.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR);
		}

		// An invalid TOTP adds nothing to the result, so the client stays on the login step.
		if (result) {
			// The URL that the user goes on to after the login is handed to the next login step.
			String proceedSecret = getRedirectUrl(getSecSignId(onboardingSession.getUserName(), context, connection), true, context, connection);
			
			this.result.putAll(onboardingSession.nextLoginStep(SessionState.LOGIN, LoginMethod.TOTP_WITH_PW,
					proceedSecret, this, context, connection));
		}
	}

	@Override
	protected void doDelete(RequestContext context, Connection connection) throws RestException {
		throw methodNotAllowed();
	}

}
