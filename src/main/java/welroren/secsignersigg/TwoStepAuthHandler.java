/*
 * Runs a two-step login: password check first, then a mobile SecSign ID authentication session.
 * POST verifies the posted password, merges login parameters (including an authentication session
 * id) into the result, and authenticates that session at once when the user has no mobile device
 * or a setting says to skip. GET polls the session state named by the single path parameter. At
 * the state handled below it issues tokens, adds a short person id and sets a redirect. DELETE
 * cancels the session; every method first checks its own data-process permission.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

public class TwoStepAuthHandler extends AuthSessionResource {

    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPostDelete;
    }

    @Override
    protected void doGet(final RequestContext ctx, final Connection conn) throws SecResultException {
 
        // Exactly one path parameter, the numeric authentication session id, is required.
        if (getPathParamCount() != 1) {
            throw wrongParameterCount();
        }

        if (!session.hasDataProcess("welroren.secsignid.rest.boss.v1.TwoStepAuth.getTwoStepAuthState", ctx, conn)) {
            throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to check state of a two step authentication for a SecSign ID.",
                    403);
        }

        // The query replaces the whole result map and sets the inherited authSessionState read
        // next.
        result = queryAuthSessionState(Long.parseLong(getPathParam(0)), session, ctx, conn);

        // Tokens and redirect are produced only when authSessionState equals 3; other states
        // return the queried map unchanged.
        if (authSessionState == 3) {
            final String email = (String) result.get("secsignidusername");
            final String emailShort = getExtPersonId(email, ctx, conn);
            result.put("extpersonid", emailShort);


            // Tokens are issued before the redirect is resolved, so a redirect failure (500) still
            // follows token issuance.
            issueTokens(ctx, conn, email);
            try {
                final String forward = getRedirectUrl(resolveSecSignId(email, ctx, conn), true, ctx, conn);
                result.put("sendredirect", forward);
            }
            catch (final SQLException | SecSignerException sqle) {
                throw new SecResultException("Cannot get redirect url as the authentication session has state "
                        + authSessionState, 500);
            }

        }
    }

    @Override
    protected void doPost(final RequestContext ctx, final Connection conn) throws SecResultException {

        if (isUsingRestDefaults()) {
            throw wrongParameterCount();
        }

        if (!session.hasDataProcess("welroren.secsignid.rest.boss.v1.TwoStepAuth.startTwoStepAuth", ctx, conn)) {
            throw new SecResultException("User '" + session.getUserDisplayName()
                            + "' is not allowed to start two step authentication for a SecSign ID.",
                    403);
        }

        final String secsignId = getFirstParamValue(new String[]{"secsignid"});
        Logger.logInfo("Start two step authentication for SecSign ID '" + secsignId + "'.");

        // Starts as false and is overwritten only once authenticatePassword returns.
        result.put("pwdcorrect", false);

        String password = getFirstParamValue(new String[]{"password"});

        if (password != null && secsignId != null) {
            Logger.logInfo(
                    "Verify posted data 'password' for SecSign ID '" + secsignId + "'.");

            SecSignID secSignId = getSecSignId(secsignId, false, ctx, conn);

            // An unknown user gets the same 401 message as a wrong password.
            if (secSignId == null) {
                Logger.logWarning(
                        "No SecSignID with username '" + secsignId + "' to verify password for request " + getResourcePath());
                throw new SecResultException("Password is not correct for SecSign ID '" + secsignId + "'.",
                        401);
            } else {

                final SecSignIdManager authSrv = getMobileAuthService();
                boolean passwordCorrect = false;

                try {
                    passwordCorrect = authSrv.authenticatePassword(
                            secSignId, password, getRemoteAddress(), getRequest().getUserAgent(), true, true,
                            true, true, 401, conn);
                } catch (final SecResultException secResultException) {
                    // A SecResultException is rethrown untouched to keep its own status; any other
                    // exception becomes a 401.
                    throw secResultException;
                } catch (final Exception e) {
                    Logger.logException(e);
                    throw new SecResultException("Password is not correct for SecSign ID '" + secsignId + "'.", 401);
                }
                result.put("pwdcorrect", passwordCorrect);
                if (!passwordCorrect) {
                    throw new SecResultException("Password is not correct for SecSign ID '" + secsignId + "'.", 401);
                }
                else {
                    // These login parameters are expected to carry the "authsessionid" read
                    // further down.
                    final Map<String, Object>  loginDataAsMap = buildLoginParameters(secSignId.getUserName(), ctx, conn);
                    result.putAll(loginDataAsMap);
                }

                boolean hasDevices;
                try {
                    hasDevices = authSrv.hasMobileDevices(secSignId, conn);
				} catch (final AuthSessionException e) {
                    Logger.logException(e);
                    throw new SecResultException("Can't get devices for '" + secsignId +"'.", 500);
				}
                if (!hasDevices) {
                    Logger.logWarning("Will skip the SecSign ID authentication because the user has no mobile device yet!");
                } else if (ctx.getSettings().isOauth2StepAuthSkipSecSignIdAuth()) {
                    Logger.logWarning("Will skip the SecSign ID authentication because it is switched off in the properties file! Never do this on a production machine!");
                }
                // Without a device, or with the skip setting on, the session is authenticated
                // right away without a mobile confirmation.
                if ((!hasDevices) || ctx.getSettings().isOauth2StepAuthSkipSecSignIdAuth()) {
                    final Long authSessionID = (Long) result.get("authsessionid");
                    if (authSessionID == null) {
                        // A missing session id is only logged; the request still completes with
                        // the password result.
                        Logger.logError("Auth session ID to authenticate immediately not found.");
                    }
                    else {
                        try {
                            authSrv.getSession(authSessionID, getSessionOrgId());
                            // Failures here are logged but not rethrown, so the response still
                            // reports a correct password.
                            authSrv.authenticateSession(authSessionID, null, secSignId, null, conn);
                        } catch (final Exception e) {
                            Logger.logException(e);
                            Logger.logError("Could not authenticate automatically the authentication session '" + authSessionID
                                    + "' of SecSign ID '" + secsignId + "': " + e.getMessage());
                        }
                    }
                }
            }
        }
        else {
            // A missing user name or password yields the same 401 as a wrong password.
            Logger.logWarning("Either secsign id username or password has not been specified. Therefor posted data cannot be verified.");
            throw new SecResultException("Password is not correct for SecSign ID '" + secsignId + "'.",
                    401);
        }
    }

    @Override
    protected void doDelete(final RequestContext ctx, final Connection conn) throws SecResultException {

        if (getPathParamCount() != 1) {
            throw wrongParameterCount();
        }

        if (!session.hasDataProcess("welroren.secsignid.rest.boss.v1.TwoStepAuth.cancelTwoStepAuth", ctx, conn)) {
            throw new SecResultException("User '" + session.getUserDisplayName()
                            + "' is not allowed to cancel two step authentication for a SecSign ID.",
                    403);
        }

        // The cancel result replaces the whole result map.
        result = cancelAuthSession(Long.parseLong(getPathParam(0)), session, ctx, conn);
    }
}
