/*
 * Handles TOTP for user IDs when the licence allows it. GET with "Verify" and a code checks that
 * code. Other GETs return the user's key URI and QR image, creating the shared secret on first
 * use. POST checks a code and, when it matches, logs the user in and adds the login result. Code
 * checks go through verifyOtp, which passes request details to the auth service and maps its
 * session errors to false. buildTotpQrCodeMap turns the stored Base64 secret into the otpauth URI
 * and QR image.
 */
package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.http.TCPHostPort;
import welroren.mobile.bo.SecSignID;

public class TotpRest extends AbstractRestHandler
{

    @Override
    protected Set<Integer> allowedMethods()
    {
        return methodsGetPost;
    }

    @Override
    protected void doGet(RequestContext ctx, Connection con)
            throws SQLException, ServiceException, SecResultException
    {
        // This check runs before anything else. A missing TOTP licence is logged in detail, but
        // the client sees only a 503.
        if (!ctx.getLicence().isTotpEnabled())
        {
            String msg = "TOTP is not enabled in your licence file. Please call WelroRen for a licence upgrade.";
            Logger.logError(msg);
            throw new RestException("TOTP not enabled on the server.", 503);
        }

        // Two segments take the form Verify/<code>. The user comes from the secsignid query
        // parameter, and the answer is a plain valid flag.
        if (getPathParamCount() == 2)
        {
            if (!"Verify".equalsIgnoreCase(getPathParam(0)))
            {
                throw unknownParameter();
            }

            String otp = getPathParam(1);
            if (otp == null || otp.isEmpty())
            {
                throw new RestException("Empty TOTP received to validate in the GET request.", 400);
            }
            String secSignIdUsername = getFirstParamValue("secsignid");
            if (secSignIdUsername == null || secSignIdUsername.isEmpty())
            {
                throw new RestException("Empty SecSign ID user name for TOTP to validate in the GET request.", 400);
            }
            SecSignID ssid = getSecSignId(secSignIdUsername, ctx, con);
            boolean valid = verifyOtp(ssid, otp, ctx, con);
            result.put("valid", valid);
        }
        else
        {
            if (isUsingRestDefaults())
            {
                throw this.wrongParameterCountError();
            }

            String secSignIdUsername = getFirstParamValue("secsignid");
            if (secSignIdUsername == null || secSignIdUsername.isEmpty())
            {
                throw new RestException("Empty SecSign ID user name for TOTP to get in the GET request.", 400);
            }
            SecSignID ssid = getSecSignId(secSignIdUsername, ctx, con);

            // Callers whose user name matches the ID's, ignoring case, may read their own secret;
            // anyone else needs the named permission.
            boolean allowed = permissionChecker.getUserName() != null
                    && permissionChecker.getUserName().equalsIgnoreCase(ssid.getUserName());
            if (!allowed)
            {
                allowed = permissionChecker.hasPermission("welroren.secsignid.rest.v2.TOTP.GetOrGenerateTotpSecret", ctx, con);
            }
            if (!allowed)
            {
                throw new RestException(
                        "User " + permissionChecker.getUserName() + " is not allowed to get a TOTP.", 403);
            }
            // An access token of type "TOTPSecret" is checked next, before any secret is created
            // or returned.
            AccessTokenRestResource.checkAccessToken(ssid, "TOTPSecret",
                    getFirstParamValue("accesstoken"), session, con);

            if (ssid.getTotpSecret() == null)
            {
                Logger.logVerbose(
                        "Generating a TOTP shared secret (SHA-1) for the SecSign ID " + ssid.getUserName());
                // A new secret is 20 random bytes, stored Base64-encoded. The update is keyed only
                // by the ID's database id.
                byte[] secret = new byte[20];
                RequestContext.getRandom().nextBytes(secret);
                SecSignIdBL dao = new SecSignIdBL(ctx, getIdentityProvider());

                SecSignID ssidCrit = new SecSignID();
                ssidCrit.setId(ssid.getId());

                SecSignID values2 = new SecSignID();
                values2.setTotpSecret(Base64Codec.encode(secret));
                try
                {
                    dao.updateBo(values2, ssidCrit, con);
                }
                catch (DatabaseException e)
                {
                    Logger.logException(e);
                    throw new RestException("Can't generate TOTP", 500);
                }
                // The in-memory object gets the same secret so the QR code below can be built
                // without reloading.
                ssid.setTotpSecret(Base64Codec.encode(secret));
            }
            result.put("totp", buildTotpQrCodeMap(ssid, ctx, con));
        }
    }

    @Override
    protected void doPost(RequestContext ctx, Connection con)
            throws SQLException, SecSignerException, SecResultException
    {
        if (!ctx.getLicence().isTotpEnabled())
        {
            String msg = "TOTP is not enabled in your licence file. Please call WelroRen for a licence upgrade.";
            Logger.logError(msg);
            throw new RestException("TOTP not enabled on the server.", 503);
        }

        // otpvalid starts as false, so each early exit below reports failure with an error message
        // rather than throwing.
        result.put("otpvalid", Boolean.FALSE);
        if (getPathParamCount() != 1)
        {
            result.put("error", CertificateMessages.getMessageForLanguage(getLanguage(), 50004030));
        }
        else
        {
            String secSignIdUserName = getFirstParamValue("secsignid");
            if (secSignIdUserName == null)
            {
                // fall back to the SecSign ID given in the path
                secSignIdUserName = getPathParam(0);
            }
            // An empty secsignid parameter does not fall back to the path; only an absent one
            // does. So "?secsignid=" with path "/<user>" ends here.
            if (secSignIdUserName == null || secSignIdUserName.isEmpty())
            {
                result.put("error", CertificateMessages.getMessageForLanguage(getLanguage(), 50000002));
                return;
            }
            String otp = getFirstParamValue("otp");
            if (otp == null || otp.isEmpty())
            {
                result.put("error", CertificateMessages.getMessageForLanguage(getLanguage(), 50004031));
                return;
            }
            SecSignID ssid = getSecSignId(secSignIdUserName, ctx, con);
            boolean valid = verifyOtp(ssid, otp, ctx, con);
            result.put("otpvalid", valid);
            if (valid)
            {
                // On success a session is created for the user, and permissionChecker is replaced
                // by the returned checker before createLoginResult runs.
                permissionChecker = loginAndCreateSession(permissionChecker, ssid.getUserName(), 1, true);
                Map<String, Object> map = createLoginResult(ctx,
                        getRedirectUrl(ssid, true, ctx, con), con);
                result.putAll(map);
            }
            else
            {
                result.put("error", CertificateMessages.getMessageForLanguage(getLanguage(), 50004032));
                // On a wrong code the error message is set and afterProcess runs here.
                afterProcess(ctx, con);
            }
        }
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection con) throws RestException
    {
        throw methodNotAllowed();
    }

    private final boolean verifyOtp(SecSignID ssid, String otp, RequestContext ctx, Connection con)
            throws SecResultException
    {
        SecSignIdManager service = getMobileAuthService();
        String bs = getServerBaseUrl();
        // The server base URL is capped at 255 characters, so a 300-character URL passes its first
        // 255.
        if (bs.length() > 255)
        {
            bs = bs.substring(0, 255);
        }
        InetAddress addr = getClientAddress();
        // A missing client address is passed on as null.
        String addrStr = addr != null ? addr.getHostAddress() : null;
        String userAgent = getRequest().getUserAgent();
        try
        {
            return service.verifyTotp(ssid, otp, addrStr, bs, userAgent, getOrgIdOrDefault(), con);
        }
        catch (AuthSessionException e)
        {
            // An AuthSessionException is logged and treated as a non-matching code; other
            // exceptions propagate.
            Logger.logException(e);
            return false;
        }
    }

    @Override
    public TemplatePage createPage(RequestContext ctx, Connection con)
    {
        return super.createPage(ctx, con);
    }

    @Override
    public StringBuilder createHtml()
    {
        return null;
    }

    /**
     * @param ssid
     * @param ctx
     * @param con
     * @return totpkeyuri The TOTP "otpauth://totp" pseudo-URI representing the key, or empty
     *     string when TOTP is not available
     * @return totpqrcodebase64 The TOTP "otpauth://totp" pseudo-URI representing the key in qr code
     *     form as a base64-encoded PNG image, or empty string when TOTP is not available
     * @throws RestException
     */
    public static Map<String, Object> buildTotpQrCodeMap(SecSignID ssid, RequestContext ctx, Connection con)
            throws RestException
    {
        final String totpkeyuri;
        final String totpqrcodebase64;
        String totpSecret = ssid.getTotpSecret();
        // A null or empty secret gives empty strings for both values instead of an error.
        if (null == totpSecret || totpSecret.isEmpty())
        {
            totpkeyuri = "";
            totpqrcodebase64 = "";
        }
        else
        {
            ServerConfig serverConfig = RequestContext.getInstance().getSettings();
            TCPHostPort externalMobileHostPort;
            try
            {
                // The host comes from the mobile host setting for the ID's organisation, and a
                // malformed value becomes a RestException.
                externalMobileHostPort = serverConfig.getMobileHostPort(ssid.getOrgId());
            }
            catch (MalformedURLException e)
            {
                Logger.logException(e);
                throw new RestException(
                        "Could not create a TOTP QR code since the SecSign ID Server public host is not set: "
                                + e.getMessage());
            }
            long start = System.currentTimeMillis();
            String userName = ssid.getUserName();
            String addressToDisplay = externalMobileHostPort.getHostName();
            Base32Decoder codec = new Base32Decoder();
            totpkeyuri = "otpauth://totp/" + addressToDisplay + ":"
                    + userName + "?secret=" + codec.encode(Base64Codec.decode(totpSecret))
                    + "&issuer=" + addressToDisplay
                    + "&algorithm=" + "SHA1"
                    + "&digits=" + 6
                    + "&period=" + 30;

            // If the image cannot be created or encoded, the base64 value is empty, but the URI is
            // still returned.
            final BufferedImage qrcode = QrCodeGenerator.createImage(totpkeyuri);
            String totpQrCodeBase64;
            if (qrcode == null)
            {
                Logger.logError("Could not generate the TOTP QR code");
                totpQrCodeBase64 = "";
            }
            else
            {
                try
                {
                    totpQrCodeBase64 = ImageUtils.toBase64(qrcode);
                    Logger.logTrace("Generated and encoded TOTP QR code with dimension (" + qrcode.getWidth() + "x"
                            + qrcode.getHeight() + ") in " + (System.currentTimeMillis() - start) + "ms.");
                }
                catch (Exception e1)
                {
                    totpQrCodeBase64 = "";
                    Logger.logExceptionWithMessage(e1, "Could not convert the TOTP URI QR code to base64.");
                }
                Logger.logTrace("Got the TOTP QR code for SecSign ID '" + userName + "'");
            }
            totpqrcodebase64 = totpQrCodeBase64;
        }

        Map<String, Object> result = new HashMap<>();
        result.put("totpkeyuri", totpkeyuri);
        result.put("totpqrcodebase64", totpqrcodebase64);
        return result;
    }
}
