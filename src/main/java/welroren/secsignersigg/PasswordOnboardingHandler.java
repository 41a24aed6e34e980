package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;
import welroren.secsignersigg.SecSignLoginSession.SessionState;

/**
 * Handles the password step of the onboarding: serves the password policy and sets the new password of the user.
 */
public class PasswordOnboardingHandler extends RestRequest implements RequestMarker {

    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPost;
    }

    @Override
    protected void doGet(RequestContext rctx, Connection con) throws SQLException, SecSignerException, SecResultException {

        // check if the user is already logged in or there is no usable login session - if true, redirect to root uri
        ServerSession serverSession = findActiveSession();
        // An active server session, a missing login session or one that can already proceed all
        // end in a redirect to the root, and nothing else is served.
        if ((serverSession != null && serverSession.isActive())
                || session == null || ((SecSignLoginSession) session).canProceedFromForward()) {
            result.clear();
            result.put("sendredirect", "/");
        } else {
            // else continue
            SecSignLoginSession secSignLoginSession = (SecSignLoginSession) session;
            if (SecSignLoginSession.checkSessionAllowed(session, SessionState.ONBOARDING, LoginMethod.PASSWORD) &&
                    secSignLoginSession.isLdapUser()) {
                Logger.logTrace("Login by LDAP: An LDAP user ended up at the password onboarding. Forwarded them to their next step.");
                // LDAP users skip the password step and are sent to their next step
                String onNext = getRedirectUrl(null, true, rctx, con);
                result.putAll(secSignLoginSession.nextLoginStep(SessionState.ONBOARDING,
                        LoginMethod.PASSWORD, onNext, this, rctx, con));
            }
            // Check for and serve pw policy, if requested
            if (isUsingRestDefaults() && getPathParam(0).equalsIgnoreCase("pwpolicy")) {
                if (!SecSignLoginSession.checkSessionAllowed(session, SessionState.ONBOARDING, LoginMethod.PASSWORD)) {
                    // No loginsession => no pw policy for you!
                    result.putAll(secSignLoginSession.forwardToStep(SessionState.ONBOARDING, LoginMethod.PASSWORD));
                } else {
                    SecSignIdManager ssidMngr = getSecSignIdManager();
                    PinTanAdmin pwPolicy;

                    try {
                        // The 2 passed here must match the one in checkPasswordPolicy, so the
                        // served policy is the one the new password is tested against.
                        pwPolicy = ssidMngr.getPasswordPolicy(getOrgId(), 2, con);
                    } catch (AuthSessionException e) {
                        Logger.logException(e);
                        throw new SecSignerException("Could not get password policy from database: " + e.getMessage(), e);
                    }

                    if (pwPolicy != null) {
                        // This replaces the whole result map, so any next-step data added above
                        // for an LDAP user is dropped; without a policy the result stays as it
                        // was.
                        result = toMap(pwPolicy, null);
                    }
                }
            }
        }
    }

    @Override
    protected void doPost(RequestContext rctx, Connection con) throws SecResultException {
        SecSignLoginSession upGradeSession = (SecSignLoginSession) session;
        // Check the session, accept up- or onboarding
        if (!SecSignLoginSession.checkSessionAllowed(session, SessionState.ONBOARDING, LoginMethod.PASSWORD)) {
            // Without a login session there is nothing to forward, so the request is refused; a
            // session in another state is sent to its step instead.
            if (upGradeSession == null) {
                throw new SecResultException("This request is not allowed! Error code: LOGIN-RTL-P1");
            } else {
                result.putAll(upGradeSession.forwardToStep(SessionState.ONBOARDING, LoginMethod.PASSWORD));
            }

        } else if (hasParameter("newpwd")) {

            String password = getFirstParamValue(new String[]{"newpwd"});
            if (StringUtil.isNullOrEmpty(password)) {
                Logger.logError("The user '" + upGradeSession.getUserName()
                        + "' is trying to set an empty password!");
                result.put("errormsg", "No password set!");
            } else {
                try {
                    String userName = upGradeSession.getUserName();
                    // The user name comes from the login session, never from a request parameter,
                    // so only the password of the onboarding user can be set.
                    SecSignID ssid = loadSecSignId(userName, getOrgIdOrDefault(), connectionRequired, rctx, con);

                    // A false return means the password was refused (same as the old one or
                    // against policy) and errormsg is already set; the OTP entries, the reset
                    // request and the session step stay as they are, so the user can retry.
                    if (updatePassword(ssid, password, rctx, con)) {
                        Logger.logTrace("Saved new password for user: " + userName);
                        
                        // Remove the stored OTP entries of the user
                        clearPasswordHistory(ssid.getUserIdId(), rctx, con);

                        // Expire an existing password reset request of the user
                        expireResetRequest(userName, rctx);

                        // The next step is resolved after the update, from a fresh lookup of the
                        // user, not from the ssid loaded before the change.
                        String onNext = getRedirectUrl(findSecSignIdByName(userName, rctx, con), true, rctx,
                                con);

                        result.putAll(upGradeSession.nextLoginStep(SessionState.ONBOARDING, LoginMethod.PASSWORD,
                                onNext, this, rctx, con));
                    } else
                        Logger.logTrace("Login: Failed to change the password for: " + userName);


                } catch (Exception e) {
                    Logger.logException(e);
                    throw new SecResultException("Can't set new password", 500);
                }
            }
        }
    }

    /**
     * Tries to update the password for the provided {@link SecSignID} object.
     * The new password must differ from the old one and conform to the password policy.
     *
     * @param ssid     The secsignid - with a loaded, auth-data filled, password-record.
     * @param password The updated password, to be saved
     * @return True, if the password was updated; false, if it was rejected.
     * @throws SecResultException If the new password is empty or cannot be saved.
     */
    protected boolean updatePassword(SecSignID ssid, String password, RequestContext rctx, Connection con) throws SecResultException, SecSignerException, AuthSessionException {
        String userName = ssid.getUserName();
        Logger.logInfo("Update user password for secsignid  '" + userName + "'.");

        boolean hasPW = true;
        byte[] oldPwBytes = Base64Codec.decode(ssid.getPassword());
        byte[] oldSaltBytes = Base64Codec.decode(ssid.getSalt());

        // A user with no password yet has neither a stored hash nor a salt; only when both decode
        // to null is the comparison with the old password skipped.
        if (oldPwBytes == null && oldSaltBytes == null) {
            hasPW = false;
            Logger.logTrace("There is no old password set in the db as the user sets the password for the first time.");
        }
        SecSignIdBL ssidBl = new SecSignIdBL(rctx, getIdentityProvider());
        boolean checkOldPw;

        // only compare against the old password if one is set
        if (hasPW) {
            try {
                // A true result means the new password matches the stored one, which is rejected
                // below; a verification error counts as "different" and lets the update go ahead.
                checkOldPw = ssidBl.verifyPassword(ssid, password, true, con);
            } catch (AuthSessionException e) {
                Logger.logExceptionWithMessage(e, "Cannot validate password of user: " + e.getMessage());
                checkOldPw = false;
            }
        } else {
            checkOldPw = false;
            Logger.logTrace("Won't check the old password of the user, because none was set, yet.");
        }


        // The identical-password check runs before the empty check, so an empty password of a user
        // with a stored password is first compared against that password.
        if (checkOldPw) {
            Logger.logTrace("The new password for '" + ssid.getUserName() + "' is identical to the old password.");
            result.put("errormsg", "New and old password cannot be identical!");
            return false;
        } else if (StringUtil.isNullOrEmpty(password)) {
            throw new SecResultException("Cannot update user password. New password is null or empty.", 400);
        } else {
            SecSignIdManager ssidMngr = getSecSignIdManager();

            // test the password against the password policy, if available
            if (!ssidMngr.isPasswordAllowed(password, null, ssid.getUserName(), null, 2, getOrgId(), con)) {
                Logger.logTrace("The new password for '" + ssid.getUserName()
                        + "' is not allowed according to password policy.");
                result.put("errormsg", "The new password is not allowed!");
                return false;
            }

            try {
                ssidBl.updatePassword(ssid, password, false, con);
            } catch (Exception e) {
                Logger.logException(e);
                throw new SecResultException("The password cannot be updated for '" + ssid.getUserName() + "': " + e.getMessage(), 500);
            }

        }

        return true;
    }

    @Override
    protected void doDelete(RequestContext rctx, Connection con) throws SecResultException {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder createHtml() {
        return null;
    }

    /**
     * Deletes all OTP entries stored for the user id; called only after the new password was
     * saved.
     */
    private final void clearPasswordHistory(Long userId, RequestContext rctx, Connection con) throws SecSignerException, SQLException {
	 	
	 	UserIdOtpDao userIdOtpDao = new UserIdOtpDao(rctx, getIdentityProvider());
	 	userIdOtpDao.deleteByUserId(userId, con);
    }
    
    private final void expireResetRequest(String userName, RequestContext rctx){
        
        PasswordResetSession session = null;
        // Only the first session the lookup returns is ended; any further reset sessions of the
        // user are left as they are.
        List<PasswordResetSession> sessions = rctx.getSessionStore().getActiveSessionsByType(userName, 15, getOrgIdOrDefault(), PasswordResetSession.class);

        if (sessions != null) {
            session = sessions.stream().findFirst().orElse(null);
        }

        if (session != null) {
            Logger.logTrace("Login: A valid reset password request was found for '" + userName + "' and will be expired!");

            session.end();
        }
    }
}
