package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.http.TCPHostPort;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;

/**
 * <p>
 * This resource is used to both initialize cookie-less TOTP with SecSign ID and
 * finish this process once the user initialized the TOTP in their
 * authenticator app and given the correct TOTP code.
 *
 *
 * <h2>GENERATE TOTP QR CODE</h2>
 * For the purpose of initializing TOTP with an authenticator app, a GET
 * request is exposed which will generate a temporary (stored in the session)
 * 160-bit shared secret and a corresponding QR code for the given SecSign ID
 * registered on the local server.
 * The following informations are returned by such a request:
 * <ul>
 * <li><b>totpqrcodebase64:</b> The generated QR code containing the otpauth URL
 * to set up an authenticator app.</li>
 * <li><b>totpkeyuri:</b> THe otpauth URL in the generated QR code.</li>
 * </ul>
 *
 * <h2>CLIENT HAS GIVEN TOTP CODE</h2>
 * In order to track whether the generated QR code has been scanned by the user
 * and whether the TOTP authentication actually works, the client may send the
 * TOTP to this resource as a POST request. The temporary TOTP shared secret is
 * retrieved from the session and used to authenticate the given TOTP.<br />
 * If the given TOTP is authenticated, the set-up is considered as being
 * complete and the new TOTP shared secret is persisted by the server.
 */
public class OnboardingTotpStep extends RestRequest implements RequestMarker {

    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPostPut;
    }

    @Override
    protected void doGet(RequestContext lc, Connection cn) throws SecResultException {
        // redirect if there is an active server session or no usable login session
        if ((null != getServerSession()) && getServerSession().isActive() || session == null
                || ((SecSignLoginSession) session).canProceedFromForward()) {
            result.clear();
            result.put("sendredirect", "/");
            return;
        }

        // check if the current session is for the TOTP onboarding step...
        SecSignLoginSession loginSession = (SecSignLoginSession) session;
        if (!SecSignLoginSession.checkSessionAllowed(
                session,
                SecSignLoginSession.SessionState.ONBOARDING,
                LoginMethod.TOTP_WITH_PW)) {
            this.result.putAll(loginSession.forwardToStep(
                    SecSignLoginSession.SessionState.ONBOARDING,
                    LoginMethod.TOTP_WITH_PW));
            return;
        }

        final String userName = loginSession.getUserName();
        if (StringUtil.isNotEmpty(userName)) {
            // generate a temporary TOTP shared secret and keep it in the session
            String keyPhrase = Base64Codec.encode(generateTotpSecret(userName));
            // The temporary shared secret is parked in the session's previous-URL field; doPost
            // reads it back from there, so nothing else may overwrite that field between the GET
            // and the POST.
            loginSession.setPreviousUrl(keyPhrase);
            SecSignID secSignId = loadSecSignId(userName, false, lc, cn);
            result.put("totp", createTotpSetupData(keyPhrase, secSignId, lc, cn));
        }
    }

    /**
     * Creates the data defining a TOTP set-up (key URI plus base64-encoded QR code) for the given TOTP.
     * @param totpSecret The TOTP shared secret, base64-encoded. May be {@code null} or empty.
     * @param secSignId The SecSign ID defining the identity and the public host name for which the QR code is generated
     * @param lc The request context
     * @param cn The DB connection
     * @return A TOTP set-up data object, which can be serialized into JSON.
     * A {@code null} or empty string argument results in a TOTP set-up construct with empty content.
     * If generating the QR code fails, only the keyURI is set but not the QR code.
     * @throws SecResultException If the public host of the SecSign ID Server is not set.
     */
    public static Map<String, Object> createTotpSetupData(String totpSecret, SecSignID secSignId,
            RequestContext lc, Connection cn) throws SecResultException {
        String keyUri, qrBase64;
        if (null != totpSecret && !totpSecret.isEmpty()) {
            final ServerConfig settings = RequestContext.getInstance().getSettings();
            TCPHostPort mobileHostPort;
            try {
                mobileHostPort = settings.getMobileHostPort(secSignId.getOrgId());
            } catch (MalformedURLException ex) {
                Logger.logException(ex);
                throw new SecResultException("Could not create a TOTP QR code since the SecSign ID Server public"
                        + " host is not set: " + ex.getMessage());
            }
            
            long t = System.currentTimeMillis();
            String userName = secSignId.getUserName();
            String issuer = mobileHostPort.getHostName();
            Base32Decoder decoder = new Base32Decoder();
            // The label is "issuer:userName", where the issuer is the public mobile host name of
            // the SecSign ID's organization.
            String label = issuer + ":" + userName;
            // The otpauth URI carries the secret in Base32, not the Base64 form kept in the
            // session. The algorithm, 6 digits and 30-second period must match the constants used
            // in verifyTotp.
            keyUri = "otpauth://totp/" + label + "?secret=" + decoder.encode(Base64Codec.decode(totpSecret))
                    + "&issuer=" + issuer + "&algorithm=SHA1&digits=" + 6 + "&period=30";
            BufferedImage qrCode = QrCodeGenerator.createImage(keyUri);
            // A missing QR image is not an error for the caller: the key URI is still returned so
            // the user can enter it manually.
            if (qrCode == null) {
                qrBase64 = "";
                Logger.logError("Could not generate the TOTP QR code");
            } else {
                // encode QR code onto a base 64 encoded image
                try {
                    qrBase64 = ImageUtils.toBase64(qrCode);
                    Logger.logTrace("Generated and encoded TOTP QR code with dimension ("
                            + qrCode.getWidth() + "x" + qrCode.getHeight() + ") in "
                            + (System.currentTimeMillis() - t) + "ms.");
                } catch (Exception ex) {
                    qrBase64 = "";
                    Logger.logExceptionWithMessage(ex, "Could not convert the TOTP URI QR code to base64.");
                }
                Logger.logTrace("Got the TOTP QR code for SecSign ID '" + userName + "'");
            }
        } else {
            // Without a secret, both fields are returned as empty strings rather than being
            // omitted.
            qrBase64 = keyUri = "";
        }
        
        Map<String, Object> totp = new HashMap<>();
        totp.put("totpkeyuri", keyUri);
        totp.put("totpqrcodebase64", qrBase64);
        return totp;
    }
    
    /**
     * Creates a pseudorandom shared secret for TOTP
     * @param userName The user for whom the shared secret is created (only used for logging)
     * @return The shared secret
     */
    private static byte[] generateTotpSecret(String userName) {
        Logger.logVerbose("Generating a TOTP shared secret (SHA-1) for the SecSign ID user " + userName);
        // 20 bytes give the 160-bit secret that matches the SHA-1 HMAC named in the key URI.
        byte[] totpSecret = new byte[20];
        RequestContext.getRandom().nextBytes(totpSecret);
        return totpSecret;
    }
    
    @Override
    protected void doPost(RequestContext lc, Connection cn)
            throws SQLException, SecSignerException, SecResultException {
        // check if the current session is for the TOTP onboarding step...
        SecSignLoginSession loginSession = (SecSignLoginSession) session;
        if (!SecSignLoginSession.checkSessionAllowed(
                session,
                SecSignLoginSession.SessionState.ONBOARDING,
                LoginMethod.TOTP_WITH_PW)) {
            this.result.putAll(loginSession.forwardToStep(
                    SecSignLoginSession.SessionState.ONBOARDING,
                    LoginMethod.TOTP_WITH_PW));
            return;
        }

        // Without a prior GET there is no temporary secret in the session, so verification cannot
        // happen.
        if (StringUtil.isNullOrEmpty(loginSession.getPreviousUrl())) {
            Logger.logTrace("Login - Onboarding TOTP: There was no temp totp secret assigned to the user '"
                    + loginSession.getUserName() + "'. The login can't continue.");
            throw new SecResultException("This request is not allowed! Error code: LOGIN-RTL-T1");
        }
        final String otp = getFirstParamValue("otp");
        final String userName = loginSession.getUserName();
        final String totpSecret = loginSession.getPreviousUrl();

        if (StringUtil.isNullOrEmpty(otp)) {
            throw new SecResultException(CertificateMessages.getMessageForLanguage(getLanguage(), 50004031), 500);
        }

        final SecSignID identity = loadSecSignId(userName, lc, cn);
        // verify TOTP
        boolean success;
        try {
            String originServer = getServerBaseUrl();
            // The origin server string is capped at 255 characters.
            if (originServer.length() > 255) {
                originServer = originServer.substring(0, 255);
            }

            InetAddress ip = getClientAddress();
            success = verifyTotp(totpSecret, identity, otp, ip == null ? null : ip.getHostAddress(),
                    originServer, getRequest().getUserAgent(), getOrgIdOrDefault(), lc, cn);
        } catch(Exception e) {
            Logger.logExceptionWithMessage(e, "Cannot validate TOTP: " + e.getMessage());
            throw new SecResultException(e.getMessage(), 500);
        }

        if (success) {

            // The secret becomes permanent only after a code generated from it has been accepted.
            updateTotpSecret(totpSecret, userName, lc, cn);

            // The SecSign ID is loaded again after the update so the next login state is built
            // from the stored secret.
            SecSignID user = loadSecSignId(userName, lc, cn);

            String nextStep = getRedirectUrl(user, true, lc, cn);
            result.putAll(loginSession.nextLoginStep(
                    SecSignLoginSession.SessionState.ONBOARDING,
                    LoginMethod.TOTP_WITH_PW, nextStep, this, lc, cn));
        } else {
            // A wrong code leaves the temporary secret in the session, so the user can retry
            // against the same QR code.
            result.put("errormsg", "The provided TOTP is not valid!");
        }
    }
    
    /**
     * Saves a TOTP shared secret as the permanent one for a SecSign ID.
     * @param totpSecret The TOTP shared secret to save (base64-encoded). May be {@code null}, which means to remove
     * a possibly existing permanent TOTP shared secret.
     * @param userName  The user name of the SecSign ID whose TOTP secret must be updated.
     * @param lc The request context.
     * @param cn The DB connection.
     * @throws SecResultException If the update fails or does not change exactly one row.
     * @throws SQLException If a database error occurs.
     * @throws SecSignerException If loading or updating the SecSign ID fails.
     */
    public void updateTotpSecret(String totpSecret, String userName, RequestContext lc, Connection cn)
            throws SecResultException, SQLException, SecSignerException {
        Logger.logInfo("Updating the TOTP shared secret of the SecSign ID '" + userName + "'.");
        SecSignID secSignId = loadSecSignId(userName, true, lc, cn);
        SecSignIdBL secSignIdBl = new SecSignIdBL(lc, getIdentityProvider());
        SecSignID secSignIdWhere = new SecSignID();
        secSignIdWhere.setId(secSignId.getId());
        SecSignID secSignIdValues = new SecSignID();
        if (StringUtil.isNullOrEmpty(totpSecret)) {
            // Selecting the attribute without setting a value makes the update write the column
            // empty, which removes the permanent secret.
            secSignIdValues.setSelectedAttributes(new String[] {"totpSecret"});
        } else {
            secSignIdValues.setTotpSecret(totpSecret);
        }
        long i;
        try {
            i = secSignIdBl.updateObjectChecked(secSignIdValues, secSignIdWhere, cn);
        } catch (BoException ex) {
            Logger.logException(ex);
            throw new SecResultException("Failed to update the shared TOTP secret of SecSignID '" + userName + "': "
                    + ex.getMessage(), 500, ex);
        }
        // Zero rows or more than one row are both treated as failures.
        if (1 != i) {
            throw new SecResultException("The update of the shared TOTP secret of SecSignID '" + userName + "' changed "
                    + i + " rows in the database instead of 1.", 500);
        }
    }

    /**
     * Verifies a pair of cookie-less TOTP credentials and writes a log entry for the login attempt
     * in the database, identifying the identity and the device using the given user agent.
     * @param totpSecret The TOTP shared secret, base-64 encoded.
     * @param user The user whose TOTP was given.
     * @param secret The TOTP presented by the client.
     * @param clientIp The IP address from which the request originates, possibly {@code null} in exceptional circumstances.
     * @param originServer The originating server. Currently not used.
     * @param userAgent The full user agent string, for the log.
     * @param orgId The organization ID of the user. Currently not used.
     * @param lc The request context.
     * @param cn The DB connection for writing the log entries.
     * @return If the log-in is successful.
     * @throws AuthSessionException If the authenticated user is quick-locked or irrecoverably locked in the SecSign ID
     * Server, if there is a license problem, or if writing the log entry failed.
     */
    public static boolean verifyTotp(String totpSecret, SecSignID user, String secret, String clientIp,
            String originServer, String userAgent, Long orgId, RequestContext lc, Connection cn) 
            throws AuthSessionException, SecResultException {
        // Check the lockout of the identity before anything!
        int lockStatus = getMobileAuthService().getUserStatusType(user, cn);
        switch (lockStatus) {
            case 2:
                throw new AuthSessionException("SecSign ID is locked!", 11);
            case 3:
                throw new AuthSessionException("SecSign ID is irrecoverably locked!", 18);
        }
        String serviceType = "SecSign ID REST";
        String pluginName = "SecSign ID Server";
        boolean success = false;
        final byte[] secretDecoded = totpSecret == null ? null : Base64Codec.decode(totpSecret);
        if (null != secretDecoded) {
            final int totpDigit = 6;
            final long totpInterval = 30;
            // number of TOTP intervals since the Unix epoch
            long refTime = System.currentTimeMillis() / 1000L / totpInterval;
            int stepsDrift = lc.getSettings().getTotpWindowSteps();
            // With a window of N steps, 2N+1 codes are tried. N = 1 accepts the previous, current
            // and next 30-second interval.
            for (long t = refTime - stepsDrift; t <= refTime + stepsDrift; ++t) {
                if (Hotp.generateHotp(secretDecoded, t, totpDigit).equals(secret)) {
                    success = true;
                    break;
                }
            }
            if (success) {
                Logger.logTrace("The TOTP presented by the client for SecSign ID '"
                        + user.getUserName() + "' for the temporary TOTP secret is accepted.");
            } else {
                Logger.logError("The TOTP presented by the client for SecSign ID '"
                        + user.getUserName() + "' is not valid. The client's clock drift may be too large.");
            }
        } else {
            Logger.logError("The TOTP presented by the client for SecSign ID '"
                    + user.getUserName() + "' cannot be valid because this SecSign ID does not have a TOTP shared secret at all.");
        }
        
        Date d = new Date();
        SecSignIdUseBL mobileBL = new SecSignIdUseBL(lc, null);
        SecSignIDUse useEntry = new SecSignIDUse();
        useEntry.setDateCreated(d);
        useEntry.setSecSignIdId(user.getId());
        
        // The license counter is charged only for a successful login; a license failure turns a
        // correct code into an exception.
        if (success) {
            try {
                LicenceCounters.getInstance().recordTotpLogin();
            } catch (SecSignerException ex) {
                Logger.logException(ex);
                throw new AuthSessionException("Could not approve the TOTP log-in due to a license problem: " + ex.getMessage(),
                        37);
            }
            // Use types 35 and 36 distinguish successful from failed TOTP logins in the use log.
            useEntry.setSecSignIDUseTypeId(Long.valueOf(35L));
            getMobileAuthService().updateLastLogin(user.getUserIdId(), d, cn);
        } else {
            useEntry.setSecSignIDUseTypeId(Long.valueOf(36L));
        }
        
        useEntry.setServiceIpAddr(clientIp);
        useEntry.setServiceStatedAddr((String) null);
        useEntry.setServiceType(serviceType);
        useEntry.setPluginName(pluginName);
        useEntry.setBrowserIpAddr(clientIp);
        useEntry.setBrowserUserAgent(userAgent);
        try {
            // Every attempt, successful or not, is logged. If logging fails, the whole
            // verification fails even after a correct code.
            mobileBL.logUse(useEntry, cn);
        } catch (Exception ex) {
            Logger.logException(ex);
            throw new AuthSessionException("Could not log the " + (success ? "successful" : "failed")
                    + " TOTP login in the database: " + ex.getMessage(), 10);
        }
        
        return success;
    }

    @Override
    protected void doDelete(RequestContext lc, Connection cn) throws SecResultException {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder createHtml() {
        return null;
    }

}
