/*
 * Runs a self-service password reset using a one-time code sent by mail. POST, from a login
 * session at the password step, checks the entered mail against the ID's stored address. It then
 * reuses or renews a type-15 reset session, mails its code and a link, and records the sending.
 * GET with resetRequest takes the mail and code from that link and matches them against the
 * pending reset session, with a limit on wrong tries. On success it replaces the caller's session
 * with a new login session that starts password onboarding, and DELETE is refused.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.pintan.bo.PinTanAdmin;

public class PasswordResetHandler extends RestRequest implements RequestMarker
{
    @Override
    protected Set<Integer> allowedMethods()
    {
        return methodsGetPostDelete;
    }
    
    @Override
    protected void doGet(RequestContext context, Connection connection) throws SecResultException
    {
        // Without resetRequest, a GET does nothing and the result stays empty.
        if(!hasParameter("resetRequest"))
        {
            return;
        }
        
        String deepLinkEmail = getFirstParamValue("email");
        String deepLinkToken = getFirstParamValue("otp");
        
        // A missing mail, an unknown ID or a missing code is each rejected with its own status
        // before any reset session is looked up.
        if(deepLinkEmail == null)
        {
            throw new SecResultException("Username not given", 400);
        }
        
        // The email is lower-cased for the ID lookup; the reset-session lookup below uses the
        // user name of the loaded ID.
        SecSignID id = loadSecSignId(deepLinkEmail.toLowerCase(), false, context, connection);
        if(id == null)
        {
            throw new SecResultException("SecSignID not found", 404);
        }
                
        if(deepLinkToken == null)
        {
            throw new SecResultException("TAN not given", 400);
        }
        
        try
        {
            // The password policy read here supplies the wrong-code limit.
            PinTanAdmin pinTanAdmin = getMobileAuthService().getPasswordPolicy(getOrgIdOrDefault(), 6, connection);
            
            Logger.logTrace("Will check if there is any pending reset password session");
            
            // Reset sessions are found by the ID's stored user name, session type 15 and the
            // organization.
            List<PasswordResetSession> resetSessions = context.getSessionStore().getActiveSessionsByType(id.getUserName(), 15, getOrgIdOrDefault(), PasswordResetSession.class);
            
            // A null list and an empty list both end in 403, with different messages.
            if(resetSessions == null)
            {
                Logger.logError("Password Reset: The requested user '" + deepLinkEmail + "' has no currently active password reset requests.");
                throw new SecResultException("The supllied tan doesn't match the expected tan!", 403);
            }
            
            // Only the first active reset session is checked.
            PasswordResetSession resetSession = resetSessions.stream().findFirst().orElse(null);
            
            if(resetSession == null)
            {
                throw new SecResultException("There is no active password reset attempt for the user " + deepLinkEmail, 403);
            }
            
            // The limit is the policy's lock limit, or 5 when it is unset. The count is checked
            // before the comparison, so with a limit of 5 a session at 4 wrong tries is still
            // compared, while one at 5 is ended.
            int tryMax = (pinTanAdmin.getPinLockLimit() == null ? 5 : pinTanAdmin.getPinLockLimit().intValue());

            if(resetSession.getAttempts() >= tryMax)
            {
                resetSession.end();
                Logger.logError("Password Reset: The number of tries '" + resetSession.getAttempts() + "' exceeds the maximum tries of '" + tryMax + "' for the user " + deepLinkEmail + ". Will remove the password reset attempt.");
                throw new SecResultException("Exceeded allowed amount of tries. Reset request was ended!", 403);
            }
            
            // The comparison is exact and case-sensitive; a mismatch only raises the counter kept
            // on the reset session.
            if(!resetSession.getResetToken().equals(deepLinkToken))
            {
                resetSession.setAttempts(resetSession.getAttempts() + 1);
                Logger.logError("Password Reset: The supplied tan does not match the expected tan for the user " + deepLinkEmail + " (try " + resetSession.getAttempts() + ")");
                throw new SecResultException("The supllied tan doesn't match the expected tan!", 403);
            }

            Logger.logTrace("Email OTP for password reset for user " + deepLinkEmail + " is valid.");
            
            // The caller's current session is ended and replaced by a new login session for the
            // ID; the data returned by startPasswordOnboarding becomes the response.
            if(session != null)
            {
                session.end();
            }
            
            session = createSession(null, id.getUserName(), 14, true);
            SecSignLoginSession secSignLoginSession = (SecSignLoginSession) session;
            
            secSignLoginSession.startLogin(id, this, context, connection);
            result.putAll(secSignLoginSession.startPasswordOnboarding());
        }
        catch(SecResultException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            Logger.logException(e);
            String errLine = "Failed to find the requested password reset request!";
            Logger.logError(errLine);
            throw new SecResultException(errLine, 500);
        }
    }
    
    @Override
    protected void doPost(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException
    {
        // The cast assumes a login session; checkSessionAllowed decides whether it is at the
        // password login step.
        SecSignLoginSession secSignSession = (SecSignLoginSession) session;
        
        if(!SecSignLoginSession.checkSessionAllowed(session, SecSignLoginSession.SessionState.LOGIN, LoginMethod.PASSWORD))
        {
            // When the session is out of step, one without a login error is forwarded to the
            // password step and the response holds that forward; otherwise the request is refused.
            if(secSignSession != null && !secSignSession.hasLoginError())
            {
                result.putAll(secSignSession.forwardToStep(SecSignLoginSession.SessionState.LOGIN, LoginMethod.PASSWORD));
            }
            else
            {
                throw new SecResultException("This request is not allowed! Error code: LOGIN-RTL-F1");
            }
            
            return;
        }
        
        String userName = secSignSession.getUserName();
        
        SecSignID id = loadSecSignId(userName, false, context, connection); 
        
        SecSignIdBL bl = new SecSignIdBL(context, getIdentityProvider());
        // The stored mail must be non-empty and must equal the entered mail, ignoring case. Either
        // failure only sets errormsg and returns normally.
        String emailFromDb = bl.getEmailAddress(id, connection);
        
        String tagEmail = getFirstParamValue("email");
        String language = getFirstParamValue("language");
        
        if(language == null)
        {
            // Defaults to English for the mail template.
            language = "en";
        }
        
        if(StringUtil.isNullOrEmpty(emailFromDb))
        {
            Logger.logTrace("Can't send password reset mail as there is no email address set for the user '" + userName + "'");
            result.clear();
            result.put("errormsg", "Can't send a reset password email as there is no email address set for this user.");
        }
        else
        {
            if(!StringUtil.equalsIgnoreCaseNullSafe(emailFromDb, tagEmail))
            {
                Logger.logTrace("The provided email address is not the same as the email address saved in the profile of the user: " + userName);
                result.clear();
                result.put("errormsg", "This email address is not valid for the current user. If the problem persists, please contact your admin!");
            }
            else
            {
                try
                {
                    SecSignIdManager secSignIdManager = getMobileAuthService();

                    PinTanAdmin pinTanAdmin = secSignIdManager.getPasswordPolicy(getOrgIdOrDefault(), 6, connection);

                    // With renewAlways, every active reset session is ended so a new one with a
                    // new code is made. Otherwise they are kept and the last one in the list is
                    // reused, so the user receives its code again.
                    boolean renewAlways = SoapUtils.isNotFalse(pinTanAdmin.getOtpEmailRenewAlwys());
                    PasswordResetSession resetSession = null;
                    
                    List<PasswordResetSession> resetSessions = context.getSessionStore().getActiveSessionsByType(userName, 15, getOrgIdOrDefault(), PasswordResetSession.class);
                    
                    if(resetSessions != null)
                    {
                        for(PasswordResetSession resetSess : resetSessions)
                        {
                            Date creationDate = new Date(resetSess.getCreationTime());
                            Logger.logTrace("There is a previous password reset attempt for the username '" + userName + "' and it's still valid (" + creationDate + ")");
                            if(renewAlways)
                            {
                                Logger.logTrace("We will create a new reset request for the user");
                                resetSess.end();
                            }
                            else
                            {
                                Logger.logTrace("We will keep the old reset request for the user");
                                resetSession = resetSess;
                            }
                        }
                    }
                    
                    if(resetSession == null)
                    {
                        // A new type-15 reset session is created and started only when none was
                        // kept; its reset token is the code mailed below.
                        resetSession = (PasswordResetSession) createSession(null, userName, 15, false);
                        resetSession.startReset(secSignIdManager, connection);
                    }
                    
                    String email = emailFromDb.toLowerCase();

                    Logger.logTrace("Started new password reset for email " + email);

                    // Template tags: the code URL-encoded, the lower-cased stored mail, the
                    // URL-encoded user name, the reset URL with resetRequest, and a link carrying
                    // otp and email, the parameters the GET reads.
                    Map<String, String> tags = new HashMap<>();

                    String pin = resetSession.getResetToken();
                    tags.put("OTP_URLENCODED", StringUtil.urlEncodeUtf8(pin));
                    tags.put("EMAIL_ADDRESS", email);
                    tags.put("EMAIL_ADDRESS_URLENCODED", URLEncoder.encode(userName, "UTF-8"));
                    tags.put("ID_SERVER_URL", UrlBuilder.buildUrl(getSessionOrgId(), getResourcePath(), "resetRequest"));
                    tags.put("OTP_LINK", 
                            UrlBuilder.forOrg(getSessionOrgId())
                            .addParam("otp", pin)
                            .addParam("email", email).build());

                    // Mail template 16 is sent to the ID in the chosen language; a false return
                    // fails the request.
                    if(!EmailPatternUtils.createNamed(16, language, getSessionOrgId()).addRecipient(id).addParameters(tags).send(connection))
                    {
                        throw new SecResultException("Can't reset password because the email can't be sent",  500);
                    }

                    SecSignIdUseBL usageBL = new SecSignIdUseBL(context, null);
                    InetAddress address = getClientAddress();
                    String ipAddress = address != null ? address.getHostAddress() : null;
                    String browserSignature = getRequest().getUserAgent();

                    //Record the sent reset mail in the database
                    SecSignIDUse use = new SecSignIDUse();
                    use.setSecSignIdId(id.getId());
                    use.setSecSignIDUseTypeId(19L);
                    use.setServiceIpAddr(ipAddress);
                    use.setServiceType(getResourcePath() + "/" + "resetRequest");
                    use.setBrowserUserAgent(browserSignature);

                    try
                    {
                        usageBL.logUse(use, connection);
                    }
                    catch(Exception e)
                    {
                        Logger.logException(e);
                        throw new SecResultException("Could not log the sending of an e-mail in the database", 500);
                    }
                }
                catch(Exception e)
                {
                    // Every failure in this block, including the SecResultExceptions thrown inside
                    // it, is replaced by one generic 500 "Can't reset password".
                    Logger.logException(e);
                    throw new SecResultException("Can't reset password", 500);
                }
            }
        }
    }
    
    @Override
    protected void doDelete(RequestContext context, Connection connection) throws SecResultException
    {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder createHtml()
    {
        return null;
    }
}
