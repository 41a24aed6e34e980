/*
 * Handles the password step of a login. GET sends callers with no session, a finished session or a
 * logged-in session to the right page. POST checks a password either at a chosen LDAP/AD connector
 * or against the stored ID, then writes an error into the shared result map or hands over to the
 * login session's next step. For LDAP, ldapLogin checks the password, group membership and user
 * status and creates or updates the matching ID. It then replaces the request's session with a new
 * login or enrollment session, which it returns under "session". logLoginAttempt records a
 * rejected LDAP login, and DELETE is refused.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.ExtLdapAutoGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.ActiveDirectoryUserProfile;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserStatus;

/**
 * Works on the inherited session and result fields: doGet and doPost report only by putting keys
 * into result, and ldapLogin hands its new session back through its returned map.
 */
public class PasswordLoginHandler extends RestRequest implements RequestMarker
{
    @Override
    protected Set<Integer> allowedMethods()
    {
        // GET, POST and DELETE all reach the handler; DELETE is then refused by doDelete.
        return methodsGetPostDelete;
    }
    
    @Override
    protected void doGet(RequestContext context, Connection con) 
    {
        // With no session or an ended one, the browser goes back to the login page.
        if(session == null || !session.isActive())
        {
            result.put("sendredirect", DashboardRequests.loginPath());
        }
        else if(session.getSessionType() == 14)
        {
            SecSignLoginSession sess = (SecSignLoginSession) session;
            if(sess.canProceedFromForward())
            {
                result.put("sendredirect", DashboardRequests.loginPath());
            }
        }
        else if(session.isActive() && session.isLoggedIn())
        {
            result.put("sendredirect", "/");
        }
    }
    
    
    @Override
    protected void doPost(RequestContext context, Connection con) throws SQLException, SecSignerException, SecResultException
    {
        // An already active session means the user is logged in, so the POST is answered with a
        // redirect to the root and no password is checked.
        ServerSession currentSession = findActiveSession();
        
        if(currentSession != null && currentSession.isActive())
        {
            result.put("sendredirect", "/");
            return;
        }
        
        // The cast assumes the request's session is a SecSignLoginSession; a null session is
        // caught just below.
        SecSignLoginSession secSignSession = (SecSignLoginSession) session;
        
        if(secSignSession == null)
        {
            Logger.logWarning("Login session is null. Will redirect to login page.");
            result.put("sendredirect", DashboardRequests.loginPath());
            return;
        }
        
        // The request is refused only when all of these hold: no ldapId, no localpw, the session
        // is not at the password login step, and the session is null or in forced onboarding. A
        // session that is not in forced onboarding passes this check and later fails as an unknown
        // user.
        if(!hasParameter("ldapId") && !hasParameter("localpw") && !SecSignLoginSession.checkSessionAllowed(session, SecSignLoginSession.SessionState.LOGIN, LoginMethod.PASSWORD) && (secSignSession == null || secSignSession.isForcedOnboarding()))
        {
            throw new SecResultException("This request is not allowed! Error code: LOGIN-RTL-E1");
        }
       
        String userName; 
        
        String password = getFirstParamValue("password");
        boolean success = false;
        // ldapId picks the branch. When it is present, the password is checked at that LDAP/AD
        // connector; when it is absent, it is checked against the ID named in the session.
        Long ldapId = getParamLong("ldapId");
        
        SecSignIdManager manager = getMobileAuthService();
        
        if(ldapId != null)
        {
            Long organizationId = getOrgIdOrDefault();
            
            Logger.logTrace("The user has selected the LDAP server with ID " + ldapId + " to check their password.");
            
            // Searches the LDAP services enabled for use case 3; null means no connector with that
            // ID was found.
            ExtLdapDirDirectoryService ldapService = DirectoryServiceManager.create(session, organizationId).enableServicesOfType(DirectoryServiceType.LDAP, 3).findLdapServiceById(ldapId); 
            
            if(ldapService == null)
            {
                throw internalError("The LDAP/AD connector for the ID '" + ldapId + "' does not exist.");
            }
            
            LdapConnector ldapConnector = ldapService.getConnector();
            
            // The connector must also be configured for use case 3; otherwise the request fails
            // before any password is sent to it.
            if(!isLdapConfiguredForUseCase(ldapId, 3, con))
            {
                Logger.logError("The user has selected the LDAP server with ID " + ldapId + 
                        " to check their password but this LDAP server is not configured for the use-case dashboard login. Hence, it will not be used.");
                throw internalError("The LDAP/AD connector is not suitbale for dashboard login usecase.");
            }
            
            String userLogin = getFirstParamValue("username");
            
            try
            {
                // Maps the typed login to the directory user name used in all later calls; a
                // lookup failure becomes an internal error.
                userName = ldapConnector.findUserName(userLogin);
            }
            catch (SecSignerException ex)
            {
                Logger.logError("SecExceptionCommunication on getting username for user with login " + userLogin + " for LDAPServer " + ldapId + " : " + ex.getMessage());
                throw internalError("The LDAP/AD connector for that ID does not exist.");
            }
            catch (ParseException e)
            {
                Logger.logError("ParseException on getting username for user with login " + userLogin + " for LDAPServer " + ldapId);
                throw internalError("The LDAP/AD connector for that ID does not exist.");
            }
            
            // ldapLogin does the whole directory login and, on success, creates the new session.
            // Only the keys read here are used by doPost.
            Map resultMap = ldapLogin(userName, password, organizationId, getClientAddress(), context, con, ldapConnector);
            Boolean pwdCorrect = (Boolean) resultMap.get("pwdcorrect");
            Boolean userExists = (Boolean) resultMap.get("userexists");
            
            // Replaces the request's login session with the one ldapLogin created. It is null when
            // the password, group or status check failed, and the short-circuit in the final check
            // relies on that.
            secSignSession = (SecSignLoginSession) resultMap.get("session");
            
            if(Boolean.TRUE.equals(pwdCorrect) && Boolean.TRUE.equals(userExists))
            {
                Logger.logTrace("The user " + userName + " has successfully logged in using LDAP.");
                
                success = true;
                
                // These two flags make the new session pass the final check, which requires forced
                // onboarding and no login error.
                secSignSession.setForcedOnboarding(true);
                secSignSession.setLoginError(false);
            }
        }  
        else
        {
            // Without LDAP, the user name comes from the session, set by an earlier login step.
            userName = secSignSession.getUserName();

            // A session that is not in forced onboarding is treated as an unknown user. The case
            // is only logged, success stays false, and the final check reports that the user does
            // not exist.
            if(!secSignSession.isForcedOnboarding())
            {
                Logger.logError("Canceling the login since the user " + userName + " was not found.");
            }
            else
            {
                // A local password is accepted only when the session has an active device method;
                // otherwise the request is refused outright.
                if(hasParameter("localpw") && !secSignSession.hasActiveDeviceMethod())
                {
                    Logger.logTrace("Login - Password: Cannot use a local password for a user that does not need a local password login.");
                    throw new SecResultException("This request is not allowed! Error code: LOGIN-RTL-E2");
                }

                SecSignID secSignID = loadSecSignId(userName, getOrgIdOrDefault(), false, context, con);
                
                UserStatusDao userStatusDao = new UserStatusDao(context, getIdentityProvider());

                // Any status type other than 1 sets the login error. The password is still
                // checked, but the login error alone makes the final check fail.
                UserStatus lastStatus = userStatusDao.getLastUserStatus(con, secSignID.getUserIdId());
                if(lastStatus.getUserStatusTypeId().longValue() != 1L)
                {
                    Logger.logTrace("The SecSignID '" + userName + "' is not active. Server will deny the login!");
                    if(secSignSession.getShowClearerErrors())
                    {
                        result.put("errormsg", "The user is not active!");
                    }
                    secSignSession.setLoginError(true);
                }

                try
                {
                    // Any exception from the password check is logged and leaves success false, so
                    // it ends as a wrong-password answer.
                    success = manager.authenticatePassword(secSignID, password, getClientAddress(), getRequest().getUserAgent(), true, true, false, true, null, con);
                }
                catch (Exception e)
                {
                    Logger.logException(e);
                }
            }
        }

        // The login goes on only if the password matched, no login error is set and the session is
        // in forced onboarding. Because !success is tested first, a null session left by a failed
        // LDAP login is never dereferenced here.
        if(!success || secSignSession.hasLoginError() || !secSignSession.isForcedOnboarding())
        {
            // Drops anything put earlier, so a failed login returns only the keys set below.
            result.clear();
            result.put("usrpwdinvalid", Boolean.TRUE);

            String errormsg = "";
            
            String loggingUserName = userName;
            
            // Prefers the session's user name; in the LDAP branch the local name is only the
            // directory lookup result.
            if(secSignSession != null)
            {
                loggingUserName = secSignSession.getUserName();
            }
            
            if(!success)
            {
                Logger.logTrace("Login - Password: The password entered is incorrect for the user: " + loggingUserName);
                errormsg = "The entered username/password is wrong!";
                result.put("errormsg", errormsg);
            }
            
            // Later checks overwrite errormsg: a missing user beats a locked one, which beats a
            // wrong password. Example: with a wrong password, the login error set and clearer
            // errors on, the response says "This user is locked!". With clearer errors off, the
            // wrong-password text put above stays.
            if(secSignSession != null)
            {
                if(secSignSession.hasLoginError())
                {
                    Logger.logTrace("Login - Password: The user '" + loggingUserName + "' is locked and cannot login.");
                    errormsg = "This user is locked!";
                }
                if(!secSignSession.isForcedOnboarding())
                {
                    Logger.logTrace("Login - Password: This user '" + loggingUserName + "' is shown the fakePW-Login as the user doesn't exist.");
                    errormsg = "The user doesn't exist.";
                }

                if(secSignSession.getShowClearerErrors())
                {
                    result.put("errormsg", errormsg);
                }
            }
        }
        else
        {
            
            // On success, the redirect target for this ID is worked out, and the session's next
            // step for the password method fills the response.
            String redirectUrl = getRedirectUrl(getSecSignId(userName,context, con), true, context, con);
            result.putAll(secSignSession.nextLoginStep(SecSignLoginSession.SessionState.LOGIN, LoginMethod.PASSWORD, redirectUrl, this, context, con));
        }
    }
    
    /**
     * Returns a map. pwdcorrect is always set, error is set on a refused login, userexists is set
     * once the ID exists or was created, and session is set on full success. A wrong password, a
     * group mismatch or an inactive status returns with pwdcorrect false. Failures while finding
     * the name, creating or updating the ID, or reading its status throw SecResultException.
     */
    private final Map<String, Object> ldapLogin(String ldapUserName, String ldapPassword, Long organizationId, InetAddress clientAddr, RequestContext context, Connection con, LdapConnector ldapConnector) throws SecResultException, SecSignerException
    {
        // This local map shadows the handler's result field; the response itself is written only
        // through this.result further down.
        Map result = new HashMap();
        result.put("pwdcorrect", Boolean.FALSE);
        String userDn = null;
        
        // An empty user name or password stops the login before any directory call. It uses the
        // same message code as every other refusal here.
        if(StringUtil.isNullOrEmpty(ldapUserName))
        {
            Logger.logWarning("Cannot login at LDAP/AD because username is null");
            result.put("error", CertificateMessages.getMessageForLanguage(getLanguageId(), 50004020));
            return result;
        }
        
        if(StringUtil.isNullOrEmpty(ldapPassword))
        {
            Logger.logWarning("Cannot login at LDAP/AD because password is null");
            result.put("error", CertificateMessages.getMessageForLanguage(getLanguageId(), 50004020));
            return result;
        }
        
        boolean ldapSuccess = false;
        try
        {
            // validatePassword signals a wrong password by throwing; the DN it returns is used for
            // the group checks below.
            userDn = ldapConnector.validatePassword(ldapUserName, ldapPassword);
            Logger.logTrace("LDAP password of user '" + ldapUserName + "' is correct.");
            ldapSuccess = true;
        }
        catch(Exception e)
        {
            Logger.logWarning("LDAP password of user '" + ldapUserName + "' is not correct.");
            ldapSuccess = false;
            Logger.logExceptionWithMessage(e, "Validation of the user's LDAP password to create a Demo ID failed." + e.getMessage()) ;
        }
        
        result.put("pwdcorrect", ldapSuccess);
        
        if(!ldapSuccess)
        {
            result.put("error", CertificateMessages.getMessageForLanguage(getLanguageId(), 50004020));
            Logger.logWarning("The ldap login was not successful for user '" + ldapUserName + "'");
            return result;
        }
        
        // Configured search groups restrict who may log in. With none configured, any valid
        // password passes. With some configured, a failed or throwing membership check rejects the
        // login even though the password was right.
        String[] ldapUserGroups = ldapConnector.getUserSearchAttributes();
        
        if(ldapUserGroups != null && ldapUserGroups.length > 0)
        {
            boolean userInGroups = false; 
            
            try
            {
                userInGroups = ldapConnector.isUserInGroups(ldapUserName, userDn, ldapUserGroups);
            }
            catch(Exception e)
            {
                Logger.logException(e);
            }
            
            if(!userInGroups)
            {
                Logger.logWarning("The ldap login was successful, but user is not a member if LDAP user groups " + Arrays.toString(ldapUserGroups) + ". Therefore cannot login user '" + ldapUserName + "'");
                result.put("error", CertificateMessages.getMessageForLanguage(getLanguageId(), 50004020));
                result.put("pwdcorrect", Boolean.FALSE);
                return result;
            }
        }
        
        String userName = null;
        
        try
        {
            // The ID is keyed by the directory user name found here, not by the login passed in.
            userName = ldapConnector.findUserName(ldapUserName);
        }
        catch (ParseException e)
        {
            Logger.logError("ParseException at search for UserName for given Username, Mail or FullName: " + ldapUserName);
            throw new SecResultException("Cannot find username for user : " + ldapUserName, 500);
        }
        
        SecSignID secSignId = null;
        
        try
        {
            // A failed load is only logged; secSignId stays null, so a new ID is created below.
            secSignId = loadSecSignId(userName, false, context, con);
        }
        catch(Exception e)
        {
            Logger.logException(e);
        }
        
        UserStatusDao userStatusDao = new UserStatusDao(context, getIdentityProvider());
        
        try 
        { 
            IdProfile idProfile = null;
            
            // Profile data is read from the directory only when the connector is configured for
            // use case 5. If OU search groups are also set, the user must belong to them.
            // Otherwise a blank profile is used.
            if(isLdapConfiguredForUseCase(ldapConnector.getExtLdapDirId(), 5, con))
            {
                Logger.logInfo("Get IDProfile for new Demo ID '" + userName + "' with data from LDAP.");
                
                String[] ldapOuAttributes = ldapConnector.getOuSearchAttributes();
                
                boolean bOuSearchResult = false;

                //get the OrgUnit attributes and verify the search string, only create an ID Profile if the Logged in Users is found in LDAP search string
                if (ldapOuAttributes == null || ldapOuAttributes.length < 1)
                {
                    bOuSearchResult = true;
                }
                else
                {
                    try
                    {
                        bOuSearchResult = ldapConnector.isUserInGroups(userName, userDn, ldapOuAttributes);
                    }
                    catch(Exception e)
                    {
                       Logger.logException(e);
                       // Unlike the login group check, a failure here aborts the login. The outer
                       // catch turns it into a validation error.
                       throw new SecSignerException("Could not check at the LDAP server whether '" + ldapUserName + "' is member of the required user groups: " + e.getMessage());
                    }
                }
                
                if(bOuSearchResult)
                {
                    ActiveDirectoryUserProfile adUserProfile = ldapConnector.getUserProfileByAttribute(ldapConnector.getUserNameAttribute(), userName, con);

                    if(adUserProfile != null)
                    {
                        idProfile = adUserProfile.getIdProfile();
                    }
                }
                else
                {
                    Logger.logInfo("User is not allow to get profile data as the user is not in the required ldap user group " + Arrays.toString(ldapConnector.getOuSearchAttributes()));
                }
            }
            
            if(idProfile == null)
            {
                idProfile = new IdProfile();
            }
            
            // Every profile, whether read from the directory or blank, is tied to this connector's
            // directory ID.
            idProfile.setExtLdapDirId(ldapConnector.getExtLdapDirId());
            
            if(secSignId == null)
            {
                // Creates the ID under the directory name with no policy, no group key and no
                // onboarding mail, tagged with the connector's name and URL as its origin.
                Logger.logInfo("A Demo ID '" + userName + "' does not exists for username/ldap user '" + ldapUserName + "'. Creating a new Demo ID with that username.");
               
                Long organisationSecSignIdPolicyId = null;
                byte[] secGroupKey = null;
                String secGroupName = null;
                boolean allowLdapUserName = true;
                boolean sendOnboardingEmail = false;
               
                OriginTag ldapOriginTag = new OriginTag(SessionOrigin.LDAP, ldapConnector.getServerName() + " (" + ldapConnector.getServerUrl() + ")");
               
                getMobileAuthService().createSecSignId(userName, organizationId, idProfile, allowLdapUserName, secGroupKey, sendOnboardingEmail, secGroupName, true, organisationSecSignIdPolicyId, ldapOriginTag, con);
                
                SecSignID createdId = getSecSignId(userName, context, con);

                //update the created user with correct auto groups
                ExtLdapAutoGroupService autoGroupService = new ExtLdapAutoGroupService(context, getIdentityProvider());
                
                try
                {                        
                    // Roles come from the connector's auto groups in list order; each group's name
                    // fills the next slot of updatedRoles.
                    List<ExtLdapAutoGroup> autoGroupList = autoGroupService.findAutoGroups(ldapConnector.getExtLdapDirId(), getOrgIdOrDefault(), con);                        
                    String[] updatedRoles = new String[autoGroupList.size()];
                    
                    int count = 0;
                    
                    for(ExtLdapAutoGroup autoGroup : autoGroupList)
                    {
                        GenericUserGroupRepository userGroupRepository = new GenericUserGroupRepository(context, getIdentityProvider());                          
                        
                        try
                        {
                            GenericUserGroup userGroup = userGroupRepository.getById(autoGroup.getGenericUserGroupId(), con);
                            
                            // A group named Anonymous, in any letter case, aborts the whole role
                            // update.
                            if(userGroup.getName().equalsIgnoreCase("Anonymous"))
                            {
                                throw new SecResultException("Cannot update users of usergroup 'Anonymous' since this group represents users that are anonymous.", 403);
                            }
                            
                            updatedRoles[count] = userGroup.getName();
                        }
                        catch(Exception e)
                        {
                            throw new SecResultException("User groups of demo id cannot be updated: " + e.getMessage(), 500);
                        }
                        
                        count++;
                    } 

                    SecSignIdBL bl = new SecSignIdBL(context, getIdentityProvider());
                    
                    UserRoleDao userRoleDao = new UserRoleDao(context, getIdentityProvider());
                    
                    try
                    {
                        long userId = bl.getUserIdIdForSecSignId(createdId.getUserName(), getOrgIdOrDefault(), con);
                        List<Long> userIds = new ArrayList<>();
                        userIds.add(userId);
                        UpdateUserRoleRequest updateUserRoleRequest = new UpdateUserRoleRequest(); 
                        updateUserRoleRequest.setUserId(userId);
                        updateUserRoleRequest.setRoles(updatedRoles);
                        
                        try
                        {
                            userRoleDao.updateUserRoles(con, updateUserRoleRequest);
                        }
                        catch(Exception e)
                        {
                            throw new SecResultException("User groups of demo id cannot be updated: " + e.getMessage(), 500); 
                        }
                    }
                    catch(Exception e)
                    {
                        throw new SecResultException("User groups of demo id cannot be updated: " + e.getMessage(), 500);
                    }
                }
                catch(Exception e)
                {
                    // Any failure in the role update is only logged. The new ID is kept without
                    // its auto-group roles and the login goes on.
                    Logger.logError("Error updating auto groups for external LDAP Directory " + ldapConnector.getExtLdapDirId());
                    Logger.logException(e);
                }
                
                try
                {
                    // The new ID's latest status is set to type 1 unless it already is. A failure
                    // here is fatal and ends as "Could not validate user.".
                    UserStatus newUserStatus = userStatusDao.getLastUserStatus(con, createdId.getUserIdId());
                    if(newUserStatus.getUserStatusTypeId().intValue() != 1)
                    {
                        userStatusDao.applyUserStatus(con, newUserStatus, 1L, "Demo ID Create/LDAP Login", createdId.getUserIdId(), null);
                    }
                    newUserStatus.setUserStatusTypeId(1L);
                }
                catch(Exception e)
                {
                    Logger.logException(e);
                    throw new SecResultException("Cannot get userstatus of SecSignID '" + createdId.getUserName() + "': " + e.getMessage(), 500, e);
                }
            }
            else
            {
                // An existing ID only gets its profile refreshed from the directory data, with the
                // client address passed in all three address slots.
                getMobileAuthService().updateIdProfile(secSignId, clientAddr, clientAddr, getRequest().getUserAgent(), clientAddr, "SecSignID LDAP Login", idProfile, true, false, null, true, con);
            }
            
            // Reloaded so the status check and the session below use the stored ID, including one
            // just created.
            secSignId = getSecSignId(userName, context, con);
            
            result.put("userexists", Boolean.TRUE);
        }
        catch(Exception e)
        {
            // Every failure in this block, including the SecResultExceptions thrown inside it,
            // becomes one 500 error.
            Logger.logExceptionWithMessage(e, "Could not create new Demo ID '" + userName + "'.");
            throw new SecResultException("Could not validate user.", 500, e);
        }

        UserStatus lastStatus = null;

        try
        {
            lastStatus = userStatusDao.getLastUserStatus(con, secSignId.getUserIdId());
        }
        catch(Exception e)
        {
            Logger.logException(e);
            throw new SecResultException("Cannot get userstatus of SecSignID '" + secSignId.getUserName() + "': " + e.getMessage(), 500, e);
        }
        
        Logger.logInfo("User's status at Demo ID Server: " + UserStatus.getUserStatusAsString(lastStatus));
        
        Date currentDate = new Date();
        
        // A status type other than 1 refuses the login after a valid password. The attempt is
        // recorded with result 29, and the method returns without a session.
        if(lastStatus.getUserStatusTypeId().intValue() != 1)
        {
            Logger.logWarning("The LDAP login was successful, but the user is not active. Therefore cannot login the user '" + secSignId.getUserName() + "'");
            result.put("error", CertificateMessages.getMessageForLanguage(getLanguageId(), 50004020));
            result.put("pwdcorrect", Boolean.FALSE);
            logLoginAttempt(userName, currentDate, 29, clientAddr, context, con);
        }
        else
        {
            // A pending reset-password flag is cleared on the loaded object and in the store. The
            // update pairs one object that carries only the ID with one that carries only the new
            // flag value, and a failed update is logged without stopping the login.
            if(Boolean.TRUE.equals(secSignId.getResetPassword()))
            {
                secSignId.setResetPassword(Boolean.FALSE);
                
                SecSignIdBL bl = new SecSignIdBL(context, getIdentityProvider());
                
                SecSignID secSignIDUpdate = new SecSignID();
                secSignIDUpdate.setId(secSignId.getId());
                
                SecSignID secSignIDSet = new SecSignID();
                secSignIDSet.setResetPassword(Boolean.FALSE);
                
                try
                {
                    bl.updateObjectChecked(secSignIDSet, secSignIDUpdate, con);
                }
                catch(BoException | SecSignerException | SQLException e)
                {
                    Logger.logExceptionWithMessage(e, "Failed to set reset password to FALSE for the LDAP user using the SecSignID " + userName);
                }
            }
            
            // A fresh type-14 session is created for the ID and marked as an LDAP login;
            // startLogin reports whether the ID already has active login methods.
            SecSignLoginSession loginSession = (SecSignLoginSession) createSession(session, secSignId.getUserName(), 14, false);
            
            loginSession.markLdapUser();
            loginSession.setLdapDir(ldapConnector.getLdapDir());
            
            boolean hasActiveMethods = loginSession.startLogin(secSignId, this, context, con);
            
            SecSignLoginSession newSession;
            
            if(hasActiveMethods)
            {
                newSession = loginSession;
            }
            else
            {
                // With no methods, a type-16 enrollment session takes over; it is started and
                // moved one step on at once.
                Logger.logTrace("Login: The user '" + secSignId.getUserName() + "' has no login methods set up. We will start the enrollment process now.");
                
                EnrollmentSession enrollmentSession = (EnrollmentSession) createSession(null, secSignId.getUserName(), 16, false);
                
                // A previous login or enrollment session is ended, so only the new session stays
                // active.
                if (session instanceof SecSignLoginSession || session instanceof EnrollmentSession)
                {
                    session.end();
                }
                else
                {
                    enrollmentSession.setOriginalSession((SecSignLoginSession) session);
                    addCookie(session.createCookie());
                }

                enrollmentSession.markLdapUser();
                
                enrollmentSession.startLogin(secSignId, this, context, con);
                enrollmentSession.nextStep(this, context, con);
                
                // a pending password reset needs one more enrollment step
                if(Boolean.TRUE.equals(secSignId.getResetPassword()))
                {
                    enrollmentSession.nextStep(this, context, con);
                }
                
                newSession = enrollmentSession;
            }
            
            // Whichever session was chosen is marked partially authenticated, with the LDAP
            // password counted as used, and its cookie is set.
            newSession.setPartiallyAuthenticated(true);
            newSession.enableLdapPassword();
            
            addCookie(newSession.createCookie());
            
            if(newSession.isInitialized() && !newSession.hasMultipleAllowedMethods())
            {
                // this.result writes to the response, not to the returned map, telling the client
                // that no other method can be chosen.
                this.result.put("nomethodchange", Boolean.TRUE);
            }
            
            // doPost reads the session from here; its presence is what lets the login go on.
            result.put("session", newSession);
        }
        
        return result;
    }
    
    @Override
    protected void doDelete(RequestContext context, Connection con) throws SecResultException
    {
        throw methodNotAllowed();
    }
    
    
    @Override
    public StringBuilder createHtml() 
    {
        return null;
    }
   
    /**
     * Writes one usage record for the ID with the given result code, putting the client address
     * into both address fields. Any failure becomes a 500 error.
     */
    protected void logLoginAttempt(String userName, Date timeStamp, int authenticationResult, InetAddress clientAddr, RequestContext context, Connection con) throws SecResultException
    {
        SecSignIdUseBL boSecSignIdUse = new SecSignIdUseBL(context, getIdentityProvider());
        boSecSignIdUse.setTimestamp(timeStamp);

        String host = getServerBaseUrl();

        // The server URL is cut to 255 characters; a 300-character URL keeps only its first 255.
        if(host.length() > 255) 
        {
            host = host.substring(0, 255);
        }

        try
        { 
            SecSignID secSignId = getSecSignId(userName, context, con);

            String bBrowserUserAgent = getRequest().getUserAgent();

            InetAddress bBrowserClientAddress = clientAddr;
            SecSignIDUse use = new SecSignIDUse();
            use.setSecSignIdId(secSignId.getId());
            use.setSecSignIDUseTypeId((long) authenticationResult);
            use.setServiceIpAddr(clientAddr == null ? null : clientAddr.getHostAddress());
            use.setServiceStatedAddr(host);
            use.setServiceType("Demo ID REST");
            use.setPluginName("Demo ID Server");
            use.setBrowserIpAddr(bBrowserClientAddress == null ? null : bBrowserClientAddress.getHostAddress());
            use.setBrowserUserAgent(bBrowserUserAgent);
            
            boSecSignIdUse.logUse(use, con);
        }
        catch(BoException boException)
        {
            String errorMessage = "Could not log the new authentication session / login attempt in the database: " + boException.getMessage();
            // BoException details go only to the log; the thrown message carries just the message
            // text.
            Logger.logExceptionWithMessage(boException, errorMessage + ": " + boException.getMessage() + " " + boException.getDetail());
            throw new SecResultException(errorMessage, 500);
        }
        catch(Exception e)
        {
            throw new SecResultException("Could not log the new authentication session / login attempt in the database: " + e.getMessage(), 500);
        }
    }
}
