/*
 * Runs a two-step login over REST. A POST verifies the credentials through SimpleLoginHandler and,
 * once the user's onboarding is finished, merges in the parameters of a newly built SecSign ID
 * authentication session. A GET with one session id polls that session and, when its state is 3,
 * adds the external person id and a redirect URL; a GET without parameters only answers with login
 * set to true. A DELETE with one session id cancels the session. The polling, starting and
 * cancelling paths each require their own data process for the session user.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

/**
 * REST resource to do two step authentication with credentials and SecSign ID
 * It has enclosed the SimpleLoginHandler
 */
public class TwoStepAuthHandler2
    extends AuthSessionResource
{

    @Override
    protected Set<Integer> allowedMethods()
    {
        return methodsGetPostDelete;
    }

    @Override
    protected void doGet(RequestContext context, Connection con)
    throws SecResultException
    {
        if(getPathParamCount() == 0) {
            // Without a session id, the GET only reports login true and performs no permission
            // check.
            result.put("login", Boolean.TRUE);
        }
        else if(getPathParamCount() == 1) {
            if(session.hasDataProcess("welroren.secsignid.rest.v2.TwoStepAuth.getTwoStepAuthState", context, con) == false) {
                throw new SecResultException("User '"+session.getUserDisplayName()
                                +"' is not allowed to check state of a two step "
                                +"authentication for a SecSign ID.", 403);
            }

            long sessionid = Long.parseLong(getPathParam(0));
            result = queryAuthSessionState(sessionid, session, context, con);
            // add the extpersonid and the redirect after a successful login
            if(authSessionState == 3) {
                String encodedUserName = (String)result.get("secsignidusername");
                String extPersonId = getExtPersonId(encodedUserName, context, con);
                result.put("extpersonid", extPersonId);
                try {
                    String redirectResultUrl = getRedirectUrl(getSecSignId(encodedUserName, context, con), true, context, con);
                    result.put("sendredirect", redirectResultUrl);
                }
                catch (SQLException | SecSignerException e) {
                    // SQL and signer failures while building the redirect become a 500; the state
                    // in the message is the value just checked.
                    throw new SecResultException("Cannot get redirect url as the authentication session has state "+authSessionState, 500);
                }
            }
        }
        else {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void doPost(RequestContext context, Connection con)
    throws SQLException
    , SecSignerException
    , SecResultException
    {
        // When isUsingRestDefaults reports true, the POST is rejected as a wrong parameter count,
        // even before the permission check.
        if(isUsingRestDefaults()) {
            throw wrongParameterCount();
        }
        // Create:
        if(session.hasDataProcess("welroren.secsignid.rest.v2.TwoStepAuth.startTwoStepAuth", context, con) == false) {
            throw new SecResultException("User '"+session.getUserDisplayName()
                                +"' is not allowed to start two step authentication "
                                +"for a SecSign ID.", 403);
        }

        String secsignid = getFirstParamValue("secsignid");
        Logger.logInfo("Start two step authentication for SecSign ID '"
                            +secsignid+"'.");

        // Call the login method of the simple login handler
        SimpleLoginHandler simpleLoginHandler = instantiate(SimpleLoginHandler.class, this);
        // The simple login handler is instantiated with this request and its map becomes the
        // result. That map must hold a Boolean pwdcorrect, which is unboxed below.
        result = simpleLoginHandler.verifyCredentials(true, context, con);

        boolean passwordCorrect = ((Boolean)result.get("pwdcorrect")).booleanValue();
        if(!passwordCorrect) {
            Logger.logWarning(getResourcePath()+" ends with alerted wrong password for '"
                                +secsignid+"'.");
            // On a wrong password the verifier's map is returned as is, without onboarding flags
            // or login parameters.
            return;
        }
        String userStatus = (String)result.get("status");
        Boolean hasDevice = (Boolean)result.get("hasdevice");
        Logger.logTrace("Check onboarding state (status="+userStatus
                            +" hasdevice="+result.get("hasdevice")
                            +" resetpwd="+result.get("resetpwd")
                            +") to decide if an authentcation session shall be started."
                            );
        // A missing hasdevice counts as no device. The two checks are independent: a finished user
        // without a device gets callonboarding and login parameters, while a status other than
        // ONBOARDING_PENDING or ONBOARDING_FINISHED never starts a session.
        if("ONBOARDING_PENDING".equals(userStatus) || hasDevice == null || !hasDevice) {
            // in case of a new user the app shall always start with a call onboarding
            result.put("callonboarding", Boolean.TRUE);
        }

        if("ONBOARDING_FINISHED".equals(userStatus)) {
            // start the authentication session
            String secSignId = getFirstParamValue("secsignid");
            // Login parameters are built from the secsignid request parameter and merged over the
            // verifier's entries, so keys present in both take the login parameters' values.
            Map<String, Object> loginParameters = buildLoginParameters(secSignId, context, con);
            result.putAll(loginParameters);
        }
    }

    @Override
    protected void doDelete(RequestContext context, Connection con)
    throws SecResultException
    {
        if(getPathParamCount() == 1) {

            if(session.hasDataProcess("welroren.secsignid.rest.v2.TwoStepAuth.cancelTwoStepAuth", context, con) == false) {
                throw new SecResultException("User '"+session.getUserDisplayName()
                                +"' is not allowed to cancel two step "
                                +"authentication for a SecSign ID.", 403);
            }

            long sessionid = Long.parseLong(getPathParam(0));
            // The session id must be numeric; the inherited cancelAuthSession builds the response.
            result = cancelAuthSession(sessionid, session, context, con);
        }
        else {
            throw wrongParameterCount();
        }
    }
}
