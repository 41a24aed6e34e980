/*
 * Checks the password of a SecSign ID posted as form fields and, on success, adds onboarding
 * status and an external person id to the answer. doPost stores the map built by verifyCredentials
 * in the shared result after a permission check, and createHtml gives no HTML. verifyCredentials
 * is package-visible and takes an onFail switch: when it is set, each failure throws a 401;
 * otherwise it returns a map with pwdcorrect false.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExtPersonData;

public class SimpleLoginHandler extends RestRequest implements RequestMarker {

    @Override
    protected void doGet(RequestContext requestContext, Connection conn) {
    }

    @Override
    protected void doPost(RequestContext requestContext, Connection conn) throws SecResultException {
        // Only the plain form without a REST-style path is accepted.
        if (isUsingRestDefaults()) {
            throw wrongParameterCount();
        }
        // The whole result is replaced by the verification map rather than merged into it.
        result = checkLoginAllowed(requestContext, conn);
    }

    @Override
    protected void doDelete(RequestContext requestContext, Connection conn) throws SecResultException {
        throw methodNotAllowed();
    }

    private final Map<String, Object> checkLoginAllowed(RequestContext requestContext, Connection conn) throws SecResultException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v2.Login.login", requestContext, conn)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to check simple login for a secsign id.", 403);
        }
        // Calls with onFail false, so a wrong or missing password yields pwdcorrect false instead
        // of an error.
        return verifyCredentials(false, requestContext, conn);
    }

    final Map<String, Object> verifyCredentials(boolean onFail, RequestContext requestContext, Connection conn) throws SecResultException {
        Map<String, Object> resultMap = new HashMap<>();
        // pwdcorrect starts as false so that every early return reports failure.
        resultMap.put("pwdcorrect", false);

        String secSignIdName = getFirstParamValue("secsignid");
        String password = getFirstParamValue("password");

        if (secSignIdName == null || password == null) {
            Logger.logWarning("Either secsign id username or password has not been specified. Therefor posted data cannot be verified.");
            if (onFail) {
                throw new SecResultException("Password is not correct for SecSign ID '" + secSignIdName + "'.", 401);
            } else {
                return resultMap;
            }
        }

        Logger.logInfo("Verify posted data 'password' for SecSign ID '" + secSignIdName + "'.");

        SecSignID secSignID = getSecSignId(secSignIdName, false, requestContext, conn);
        // An unknown name is handled like a wrong password, with the same 401 message in onFail
        // mode.
        if (secSignID == null) {
            Logger.logWarning("No SecSignID with username '" + secSignIdName + "' to verify password for request " + getResourcePath());
            if (onFail) {
                throw new SecResultException("Password is not correct for SecSign ID '" + secSignIdName + "'.", 401);
            } else {
                return resultMap;
            }
        }

        boolean pwdAllowed;
        try {
            Integer failCode = null;
            // failCode is 401 only in onFail mode and null otherwise.
            if (onFail) {
                failCode = 401;
            }
            pwdAllowed = getMobileAuthService().authenticatePassword(secSignID, password, getClientAddress(),
                    getRequest().getUserAgent(), true, true, true, true, failCode, conn);
        } catch (SecResultException ex) {
            throw ex;
        } catch (Exception ex) {
            Logger.logException(ex);
            if (onFail) {
                throw new SecResultException("Password is not correct for SecSign ID '" + secSignIdName + "'.", 401);
            }
            pwdAllowed = false;
        }

        resultMap.put("pwdcorrect", pwdAllowed);
        if (!pwdAllowed) {
            if (onFail) {
                throw new SecResultException("Password is not correct for SecSign ID '" + secSignIdName + "'.", 401);
            } else {
                return resultMap;
            }
        }

        // Link onboarding status
        try {
            // Onboarding status is best effort: its keys are merged into the result, and any
            // failure is only logged.
            OnboardingStatusRequest onboardingStatusRequest = instantiate(OnboardingStatusRequest.class, this);
            Map<String, Object> onboardingStatus = onboardingStatusRequest.buildOnboardingStatus(
                    secSignID.getUserName(), false, requestContext, conn);
            resultMap.putAll(onboardingStatus);
        } catch (Exception ex) {
            Logger.logException(ex);
        }

        // Link external person data
        SecSignIdBL secSignIdBl = new SecSignIdBL(requestContext, getIdentityProvider());
        ExtPersonData extPersonData = null;
        // This lookup is also best effort, and a failure leaves extPersonData null.
        try {
            Long orgId = secSignID.getOrgId();
            extPersonData = secSignIdBl.getExtPersonDataForSecSignId(secSignID.getUserName(),
                    orgId, 14L, conn);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        // extpersonid is present on every successful check, holding null when there is no data.
        if (extPersonData != null && extPersonData.getContent() != null) {
            resultMap.put("extpersonid", extPersonData.getContent());
        } else {
            resultMap.put("extpersonid", null);
        }

        return resultMap;
    }

    @Override
    protected Set<Integer> allowedMethods() {
        // GET, POST and PUT are admitted, but only POST does work here.
        return methodsGetPostPut;
    }

    @Override
    public StringBuilder createHtml() {
        return null;
    }

}
