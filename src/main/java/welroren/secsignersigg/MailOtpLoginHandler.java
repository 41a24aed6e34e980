/*
 * Handles both steps of a login that uses a password plus a one-time password (OTP) sent by
 * e-mail. A GET with no path parameters finds the e-mail address for the session's SecSign ID and
 * asks the mobile authentication service to generate and mail the OTP. A POST to Verify, or the
 * older valid, checks the OTP from the otp parameter and, when it is valid, moves the login
 * session to its next step. Both methods first confirm that the login session may be at the LOGIN
 * step for this method and that the licence enables mail OTP. Results reach the client through the
 * shared result map, which the helpers either fill or replace.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Set;

import welroren.mail.SmtpHostPort;
import welroren.mobile.bo.SecSignID;

/**
 * Relies on the inherited session field holding a SecSignLoginSession whenever it is not null.
 */
public class MailOtpLoginHandler extends RestRequest implements RequestMarker {
    @Override
    protected Set<Integer> allowedMethods() {
        return RestRequestConstants.codes134;
    }

    /**
     * Triggers the OTP mail, unless a server session is already active, there is no login session,
     * or the login session reports that it can proceed from a forward; in those cases it only
     * redirects to the start page.
     */
    @Override
    protected void doGet(RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException {
        // ------------------------------------------------------
        // Login with email OTP and password:
        //
        // --> trigger sending of OTP
        ServerSession svs = getSession();
        // Because && binds tighter than ||, the active check needs a non-null server session, and
        // short-circuiting keeps the cast from running when session is null.
        if (svs != null && svs.isActive() || session == null || ((SecSignLoginSession) session).canProceedFromForward()) {
            // Clearing first makes the redirect the only entry in the response.
            result.clear();
            result.put("sendredirect", "/");   // redirect to the start page
            return;
        }
        SecSignLoginSession sse = (SecSignLoginSession) session;
        // When the session may not be at this step, the session's own forward instructions are
        // returned instead of an error.
        if (!SecSignLoginSession.checkSessionAllowed(session, SecSignLoginSession.SessionState.LOGIN, LoginMethod.MAIL_OTP_WITH_PW)) {
            result.putAll(sse.forwardToStep(SecSignLoginSession.SessionState.LOGIN, LoginMethod.MAIL_OTP_WITH_PW));
            return;
        }

        // The licence is checked before any address lookup or mail, and a missing feature is
        // reported as HTTP 503.
        if (!ctx.getLicence().isMailOtpEnabled()) {
            Logger.logError("E-mail OTP is not enabled in your licence file. Please call Example Software for a licence upgrade.");
            throw new SecResultException("Mail OTP not enabled on the server.", 503);
        }

        // Sending takes no path parameters, and any extra segment is rejected as a wrong parameter
        // count.
        if (getPathParamCount() == 0) {
            SecSignID sid = sse.getSecSignId();
            if (sid == null) {
                throw new SecResultException("Empty SecSign ID user name for OTP to send via e-mail.", 400);
            }

            String emailAddress = null;
            // A non-empty fallback user name is used as the target address and takes precedence
            // over the address stored for the ID; checkOtpAndLogin later writes that same value to
            // the profile.
            if (StringUtil.isNotEmpty(sse.getFallbackUserName())) {
                emailAddress = sse.getFallbackUserName();
            }

            // The stored address is looked up only when there is no fallback address.
            if (emailAddress == null) {
                SecSignIdBL secSignBl = new SecSignIdBL(ctx, getIdentityProvider());
                emailAddress = secSignBl.getEmailAddress(sid, con);
            }

            // A missing address is reported in errormsg with a normal return rather than an
            // exception.
            if (StringUtil.isNullOrEmpty(emailAddress)) {
                Logger.logError("No email address provided to send the OTP to for user '" + sid + "'");
                result.clear();
                result.put("errormsg", "Failed to send OTP because there is no email address set!");
                return;
            }
            Logger.logDump("Login: sending OTP by email.");
            // Only the user name is passed on, and sendOtpNotification loads the ID again by that
            // name.
            sendOtpNotification(sid.getUserName(), emailAddress, ctx, con);
        } else {
            throw wrongParameterCount();
        }
    }

    /**
     * Validates the entered OTP. Exactly one path parameter is accepted, Verify or the older valid
     * in any letter case, and the OTP itself comes from the otp request parameter.
     */
    @Override
    protected void doPost(RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException {
        // ------------------------------------------------------
        // Login with email OTP and password:
        //
        // --> OTP validation step
        SecSignLoginSession sse = (SecSignLoginSession) session;
        if (!SecSignLoginSession.checkSessionAllowed(session, SecSignLoginSession.SessionState.LOGIN, LoginMethod.MAIL_OTP_WITH_PW)) {
            // Without any login session there is nothing to forward to, so the request is refused.
            if(sse == null){
                throw new SecResultException("This request is not allowed! Error code: LOGIN-RTL-D1");
            }
            result.putAll(sse.forwardToStep(SecSignLoginSession.SessionState.LOGIN, LoginMethod.MAIL_OTP_WITH_PW));
            return;
        }

        if (!ctx.getLicence().isMailOtpEnabled()) {
            Logger.logError("E-mail OTP is not enabled in your licence file. Please call Example Software for a licence upgrade.");
            throw new SecResultException("Mail OTP not enabled on the server.", 503);
        }

        if (getPathParamCount() == 1) {
            // deprecated start: 'valid' is still accepted besides 'Verify'
            if (!"Verify".equalsIgnoreCase(getPathParam(0)) && !"valid".equalsIgnoreCase(getPathParam(0))) {
                throw unknownParameter();
            }
            if("valid".equalsIgnoreCase(getPathParam(0))){
                Logger.logWarning("Deprecated url '" + getFullPath() + "' called. Client should use 'Verify' instead of 'valid': /rest/v2/OTP/Verify/<otp>");
            }
            // deprecated end

            String otpFromRequest = getFirstParamValue("otp");
            // A null or empty otp value fails with 400 before the service is called.
            if (otpFromRequest != null && !otpFromRequest.isEmpty()) {
                SecSignID sid = sse.getSecSignId();
                if (sid == null) {
                    throw new SecResultException("Empty SecSign ID user name for OTP to validate.", 400);
                }

                Logger.logDump("Login: check validity of entered otp");
                checkOtpAndLogin(sid, otpFromRequest, ctx, con);
            } else {
                throw new SecResultException("Empty OTP received to validate.", 400);
            }

            return;
        } else {
            throw wrongParameterCount();
        }
    }

    /**
     * DELETE is not supported by this handler.
     */
    @Override
    protected void doDelete(RequestContext ctx, Connection con) throws SecResultException {
        throw methodNotAllowed();
    }

    /**
     * Checks if an OTP has been pushed out to the user already, it he user is allowed to use it and if
     * the entered OTP matches one of the OTPs.
     */
    private final void checkOtpAndLogin(SecSignID sid, String enteredOTP, RequestContext ctx, Connection con) throws SecResultException, SQLException, SecSignerException {
        // Login needs the OTP to be both still available for the user and a match for the entered
        // value.
        SecSignIdManager secSignIdManager = getMobileAuthService();

        SecSignLoginSession sse = (SecSignLoginSession) session;
        // The client IP becomes null when the address is unknown; it is passed to verification
        // along with the user agent.
        InetAddress originatingAddress = getClientAddress();
        String otpValidationIp = originatingAddress != null ? originatingAddress.getHostAddress() : null;
        String userAgentString = getRequest().getUserAgent();
        boolean otpAvailable = false;
        boolean otpValid = false;
        // An AuthSessionException is only logged, so both flags keep the values they had before
        // it; a failure in the first call leaves both false, and the login fails.
        try {
            // Check for otpAvailability and verify the otp only upon mailOTP.
            otpAvailable = secSignIdManager.isSecSignIdOtpValid(sid, sid.getUserIdId(), getSessionOrgId(), con);
            otpValid = secSignIdManager.verifySecSignIdEmailOtp(sid, enteredOTP,
                    otpValidationIp, userAgentString, sid.getUserIdId(), getSessionOrgId(), con);
        } catch (AuthSessionException e) {
            Logger.logException(e);
        }

        // Replacing the result drops entries set earlier in the request; when the OTP is invalid,
        // the map stays empty.
        result = new HashMap();
        if (otpAvailable && otpValid) {
            // The user is verified; store a pending email address and proceed with the login.
            if(StringUtil.isNotEmpty(sse.getFallbackUserName())) {
                String emailAddress = sse.getFallbackUserName();
                SecSignIdBL secSignIdBl = new SecSignIdBL(ctx, getIdentityProvider());
                try {
                    secSignIdBl.updateEmail(sid, emailAddress, con);
                } catch (SecSignerException | SQLException | BoException e) {
                    Logger.logException(e);
                    Logger.logError("Failed to write email address following mailOTP setup to the users profile after a successful mailOTP login");
                    result.put("error", "Failed to save email to the users profile!");
                }
            }

            // The redirect value is built for the ID loaded by the session's user name, not for
            // the sid argument, and is handed to the session to choose the next step.
            String loginTokenB64 = getRedirectUrl(loadSecSignId(sse.getUserName(), ctx, con), true, ctx, con);

            result.putAll(sse.nextLoginStep(SecSignLoginSession.SessionState.LOGIN, LoginMethod.MAIL_OTP_WITH_PW, loginTokenB64, this, ctx, con));
            Logger.logDump("Login: Mail otp was valid.");
        }
    }

    /**
     * Send an email with the OTP to the given email address
     *
     * @param secSignIdUserName The secsignID user name
     * @param email The email address to send the OTP to
     * @param ctx The current request context
     * @param con The database connection
     * @throws SecResultException -  in case of a OTP/SecSign-ID-processing error. No further details will be provided.
     */
    private final void sendOtpNotification(String secSignIdUserName, String email, RequestContext ctx, Connection con) throws SecResultException {
        SecSignIdManager secSignIdManager = getMobileAuthService();

        // Try to resolve the profile
        SecSignID sid = loadSecSignId(secSignIdUserName, ctx, con);

        //Fetch the originating address and user-agent string
        InetAddress originatingAddress = getClientAddress();
        String otpValidationIp = originatingAddress != null ? originatingAddress.getHostAddress() : null;
        String userAgentString = getRequest().getUserAgent();

        // An SMTP host name must be configured; otherwise errormsg is added to the existing result
        // and no OTP is generated.
        SmtpHostPort smtpHostPort = ctx.getComponentHolder().getMailSettings().getHostPort();
        // check if the the smtp is configured correctly
        if (smtpHostPort == null || StringUtil.isNullOrEmpty(smtpHostPort.getHostName())) {
            result.put("errormsg", "Failed to send notification mail. Please check your mail server configuration!");
            return;
        }
        // parameterize a request for otp generation and subsequent mail notification.
        try {
            secSignIdManager.sendEmailOtp(sid, email, null,
                    otpValidationIp, userAgentString, sid.getUserIdId(), getSessionOrgId(), con);
        } catch (Exception e) {
            Logger.logException(e);
            Logger.logError("Can't send e-mail with OTP: " + e.getMessage());
            result.put("errormsg", "Failed to send notification mail. Please check your mail server configuration!");
            return;
        }

        // On success the result is replaced by an empty map, so earlier entries are dropped and
        // this step adds none.
        result = new HashMap();
    }

    /**
     * Returns null, so this handler builds no HTML.
     */
    @Override
    public StringBuilder createHtml() { return null; }
}
