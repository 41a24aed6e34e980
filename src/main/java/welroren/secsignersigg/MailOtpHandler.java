/*
 * Handles the mail OTP onboarding step of a login session. GET redirects to "/" when an active
 * session exists, when there is no session, or when the login session may proceed from a forward;
 * otherwise it adds nothing. POST checks that the session is in the onboarding state for mail OTP
 * with password and forwards it there if not. When an "email" parameter is present, POST stores it
 * as the fallback user name and advances the session with a redirect URL.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

/**
 * Handle EMAIL-OTP authentication requests.
 */
public class MailOtpHandler extends RestRequest implements RequestMarker {

    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPost;
    }


    @Override
    protected void doGet(final RequestContext context, final Connection conn) {
        final ServerSession activeSession = findActiveSession();
        // A null session short-circuits before the cast is evaluated.
        if ((activeSession != null && activeSession.isActive()) || this.session == null || ((SecSignLoginSession) session).canProceedFromForward()) {

            // Active session is found, redirect to main app.
            result.clear();
            result.put("sendredirect", "/");

        }
    }

    @Override
    protected void doPost(final RequestContext requestContext, final Connection conn) throws SQLException, SecSignerException, SecResultException {
        final SecSignLoginSession loginSession = (SecSignLoginSession) this.session;
        if (!SecSignLoginSession.checkSessionAllowed(this.session, SecSignLoginSession.SessionState.ONBOARDING, LoginMethod.MAIL_OTP_WITH_PW)) {
            if (loginSession == null) {
                // A missing session is rejected with a fixed error code; any other session is
                // forwarded to the expected step.
                throw new SecResultException("This request is not allowed! Error code: LOGIN-RTL-O1");
            }
            result.putAll(loginSession.forwardToStep(SecSignLoginSession.SessionState.ONBOARDING, LoginMethod.MAIL_OTP_WITH_PW));
        } else {
            // Without an "email" parameter, POST adds nothing to the result.
            if (hasParameter("email")) {
                // The fallback name is stored before the redirect URL and the next step are
                // computed from the session's user name.
                loginSession.setFallbackUserName(getFirstParamValue(new String[]{"email"}));
                final String redirectPage = getRedirectUrl(resolveSecSignId(loginSession.getUserName(), requestContext, conn), true, requestContext, conn);
                result.putAll(loginSession.nextLoginStep(SecSignLoginSession.SessionState.ONBOARDING, LoginMethod.MAIL_OTP_WITH_PW, redirectPage, this, requestContext, conn));
            }
        }
    }

    @Override
    protected void doDelete(final RequestContext requestContext, final Connection conn) throws SecResultException {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder createHtml() {
        return null;
    }
}
