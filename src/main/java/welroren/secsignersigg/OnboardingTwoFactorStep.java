package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

/**
 * Onboarding step for two-factor authentication with a device.
 *
 * <h2>GENERATE RESTORATION CODE</h2>
 * A GET request without URL parameters creates a restoration code for the SecSign ID of the session user
 * if it does not have one yet and returns the restoration set-up data.
 * If restoration is done by email and the user has no email address, an error message is returned instead.
 *
 * <h2>DEVICE STATUS</h2>
 * A GET request with the URL parameter {@code status} returns whether a device is registered for the
 * session user ({@code hasDevice}). If so, the login process proceeds to the next login step and its
 * data is returned to the client.
 */
public class OnboardingTwoFactorStep extends RestRequest implements RequestMarker {

    @Override
    protected Set<Integer> allowedMethods() {
        return getOnlyMethods;
    }

    @Override
    protected void doGet(RequestContext lc, Connection cn) throws SQLException, SecSignerException, SecResultException {
        // redirect if there is an active server session or no usable login session
        if ((null != getServerSession()) && getServerSession().isActive() || session == null
                || ((SecSignLoginSession) session).canProceedFromForward()) {
            result.clear();
            result.put("sendredirect", "/");
            return;
        }
        
        // check if the current session is for the two-factor onboarding step...
        final SecSignLoginSession loginSession = (SecSignLoginSession) session;
        if (!SecSignLoginSession.checkSessionAllowed(
                session,
                SecSignLoginSession.SessionState.ONBOARDING,
                LoginMethod.TWO_FACTOR)) {
            result.putAll(loginSession.forwardToStep(
                    SecSignLoginSession.SessionState.ONBOARDING, LoginMethod.TWO_FACTOR));
            return;
        }
        final String userName = loginSession.getUserName();
        final SecSignID secSignId = loadSecSignId(userName, lc, cn);
        // No URL parameter creates the restoration data; exactly "status" checks for a device; any
        // other single parameter or a higher count is an error.
        if (getPathParamCount() < 1) {
            // Device setup data...
            SecSignIdBL bl = new SecSignIdBL(lc, getIdentityProvider());
            String email = bl.getEmailAddress(secSignId, cn);
            // The value stays -1 when the setting is missing or cannot be loaded, which never
            // triggers the email requirement below.
            int rstrMailSendSetting = -1;
            UserConfigDao userConfigDao = new UserConfigDao(lc, null);
            try {
                Long tmpRstrVal = userConfigDao.findConfig(getSessionOrgId(), cn).getRstrMailSendSettId();
                if (tmpRstrVal != null) {
                    rstrMailSendSetting = tmpRstrVal.intValue();
                }
            } catch(SecSignerException | SQLException e) {
                Logger.logError("Failed to load the setting for active trusted devices from the database!");
                Logger.logException(e);
            }

            // restoration by email (setting 1) requires an email address
            if (StringUtil.isNullOrEmpty(email) && rstrMailSendSetting == 1) {
                Logger.logError("AccessPass Onboarding - User '" + secSignId
                        + "' needs to set an email address for Device restoration to function!");
                result.put("errormsg", "No email address set. Please set an email address before continuing!");
                return;
            }

            generateRestoreCode(userName, lc, cn);
        } else if (getPathParamCount() == 1) {
            if ("status".equalsIgnoreCase(getPathParam(0))) {
                checkDeviceStatus(userName, lc, cn);
                return;
            } else {
                throw unknownParameter();
            }
        } else {
            throw wrongParameterCount();
        }
    }

    /**
     * Creates a restoration code for the SecSign ID of the given user if it has none yet
     * and puts the restoration set-up data into the result.
     *
     * @param userName session user
     * @param lc request context of the session
     * @param cn database connection
     * @throws SecResultException if the restoration code cannot be created
     */
    private void generateRestoreCode(final String userName, RequestContext lc,
            Connection cn) throws SecResultException {
        if (!StringUtil.isNullOrEmpty(userName)) {
            SecSignID secSignId = loadSecSignId(userName, lc, cn);

            // An existing restore code is kept, so repeated GETs never replace it.
            if (null == secSignId.getRestoreCode()) {
                // create the restorecode for this user if non is existing
                try {
                    String restoreCode = getMobileAuthService().setRestorationEnabled(
                            secSignId.getUserName(), getOrgIdOrDefault(), true, true, null,
                            null, true, cn);

                    secSignId.setRestoreCode(restoreCode);
                    secSignId.setIsTempAccount(Boolean.TRUE);
                    result.put("restorecode", restoreCode);

                } catch (AuthSessionException aEx) {
                    Logger.logException(aEx);
                    String message = aEx.getMessage();
                    int messageCode = 9000000;
                    String[] args = null;

                    // Error code 17 maps to message 6500000 with the user name as its argument;
                    // every other error maps to 9000000.
                    if (aEx.getErrorCode() == 17) {
                        messageCode = 6500000;
                        args = new String[] { secSignId.getUserName() };
                    }

                    throw new SecResultException(message, messageCode, args, aEx);
                }
            }
            // This replaces the whole result, including the "restorecode" entry added above.
            result = getRestoreInfo(secSignId, lc, cn);
        }
    }

    /**
     * Checks the device status of the session user. If a device exists, the login process is approved and the next
     * login step data is returned to the client.
     * Otherwise false is returned as status.
     *
     * @param userName session user
     * @param lc request context of the session
     * @param cn database connection
     * @throws SecResultException if the login process cannot proceed
     * @throws SQLException on database errors
     * @throws SecSignerException if the device status cannot be determined
     */
    private void checkDeviceStatus(final String userName, RequestContext lc,
            Connection cn) throws SecResultException, SQLException, SecSignerException {
        SecSignLoginSession loginSession = (SecSignLoginSession) session;
        SecSignID secSignId = loginSession.getSecSignId();

        // device status check
        boolean devicePresent;
        try {
            devicePresent = getMobileAuthService().hasActiveDevice(secSignId, cn);
        } catch (AuthSessionException e) {
            throw new SecSignerException("Cannot determine the device status of SecSign ID '" + userName + "': " + e.getMessage(), e);
        }
        // "success" is true whenever the check itself ran; "hasDevice" carries the actual answer.
        result.put("success", Boolean.TRUE);
        result.put("hasDevice", devicePresent);

        if (devicePresent) {
            String nextStep = getRedirectUrl(
                    loadSecSignId(loginSession.getUserName(), lc, cn), true, lc, cn);
            result.putAll(loginSession.nextLoginStep(
                    SecSignLoginSession.SessionState.ONBOARDING, LoginMethod.TWO_FACTOR,
                    nextStep, this, lc, cn));
        }
    }

    @Override
    protected void doPost(RequestContext lc, Connection cn) throws SecResultException {
        throw methodNotAllowed();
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
