package welroren.secsignersigg;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.PluginReg;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.PinTanAdmin;
import welroren.pintan.bo.ReqCreateAccount;
import welroren.pintan.bo.ResCreateAccount;

/**
 * Allows plugins to automatically register themselves with SecSign ID.
 *
 */
public class PluginRegistrationResource extends RestRequest {

    /**
     * {@inheritDoc}
     */
    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPostDelete;
    }

    /**
     * GET /rest/v2/PluginRegistration/ServerInfo to get the version information
     * about this server.
     *
     * GET /rest/v2/PluginRegistration/ to get all plugin registrations
     * 
     * Gets all the plugin registrations for this Id Server.
     * {@inheritDoc} 
     */
    @Override
    protected void doGet(RequestContext context, Connection con) throws SecResultException {
        // ServerInfo is answered before any permission check, so any caller that reaches this
        // resource can read the version numbers; any other single URL parameter falls through to
        // the wrong-count error below.
        if (isUsingRestDefaults() && getPathParamCount() == 1 && getPathParam(0).equalsIgnoreCase("ServerInfo")) {
            Logger.logTrace("Sending SecPki-Server-Version to client");
            result = new HashMap<>();
            result.put("majorVersion", 14);
            result.put("minorVersion", 1);
            result.put("patchVersion", 0);
        } else if (isUsingRestDefaults()) {
            // only ServerInfo is allowed as URL parameter
            throw wrongParameterCount();
        } else {
            // Without REST defaults this lists every registration, and only for callers holding
            // the getPluginRegs right; a DAO failure is logged and then reported as the same 403
            // as a missing right.
            if (permissionChecker.hasPermission("welroren.secsignid.rest.v2.PluginRegistration.getPluginRegs", context, con)) {
                PluginRegDao pluginRegDao = new PluginRegDao(context, getIdentityProvider());
                try {
                    result = pluginRegDao.getRegistrationsMap(con);
                    return;
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }
            // Reached both when the permission is missing and when loading the registrations
            // threw, so a 403 here does not always mean a permission problem.
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get Plugin Registrations.", 403);
        }
    }

    /**
     * Overrides the default implementation because we are sending back plugin
     * registrations as JSON.
     */
    @Override
    public StringBuilder createHtml() {
	    // Both the registration list and the single-map answers of ServerInfo and POST go through
	    // this, always serialised as a list under "plugin_registration".
	    return renderItem(result, "plugin_registration", /** isList */ true);
    }

    /**
     * DELETE /rest/v2/PluginRegistration/PluginRegId to delete a plugin
     * registration and the associated pin account.
     *
     * PluginRegId can be an id for a plugin reg or can be a list of ids which
     * must be comma separated.
     *
     * In both cases, the PIN account will be deleted that was associated with
     * the plugin registration and also the plugin registration will be deleted.
     *
     * {@inheritDoc} 
     */
    @Override
    protected void doDelete(RequestContext context, Connection con) throws SecResultException {
        // DELETE needs the id list as URL parameter; without REST defaults the request is refused
        // with 403.
        if (!isUsingRestDefaults()) {
            Logger.logWarning("Called DELETE /rest/v2/PluginRegistration without parameters");
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to delete Plugin Registrations", 403);
        }

        if (permissionChecker.hasPermission("welroren.secsignid.rest.v2.PluginRegistration.deletePluginRegs", context, con)) {
            // Exactly one URL parameter is accepted; it may hold several comma separated ids, for
            // example "12,15" deletes two registrations one after another.
            if (getPathParamCount() > 1) {
                throw wrongParameterCount();
            } else if (getPathParamCount() == 1) {
                // get the deleted ids from the request
                String[] ids = getPathParam(0).split(",");
                PluginRegDao pluginRegDao = new PluginRegDao(context, getIdentityProvider());
                try {
                    // Ids are processed in order and each failure aborts the loop, so ids before a
                    // bad or unknown one stay deleted while the rest are kept.
                    for (String id : ids) {
                        // find the plugin reg by Id first so we know the pin id
                        PluginReg reg = pluginRegDao.getById(Long.parseLong(id), con);

                        // get the pin id from the reg
                        Long pinId = reg.getPinId();

                        // The registration row itself is not removed here; only the user id behind
                        // its PIN account is deleted through UserIdService.
                        Logger.logTrace("Deleting PluginReg with ID " + id + " for URL " + reg.getUrl() + " and type " + PluginTypeDao.getPluginTypeName(reg.getPluginTypeId().intValue()));

                        // ------------------------------------ determine the UserIDId of the pin account ----------------------------
                        PinAccountService pinAccountService = new PinAccountService(context, getIdentityProvider());
                        Pin pin = pinAccountService.findPinById(pinId, getSessionOrgId(), con);
                        Long userIdId = pin.getUserIdId();

                        Logger.logTrace("Deleting PIN account with ID " + pinId + " and name "+pin.getExtAccountName());
                        // ---------------------------- delete the userid ----------------------------------
                        DeleteUserIdRequest deleteUserIdRequest = new DeleteUserIdRequest();
                        deleteUserIdRequest.setUserId(userIdId.intValue());

                        UserIdService userIdService = new UserIdService(context, getIdentityProvider());

                        // The status is checked per id; a non-zero status throws, which the catch
                        // below turns into the generic 403.
                        AckOnlyResponse ResDeleteUserId = userIdService.deleteUserId(deleteUserIdRequest, con);

                        if (ResDeleteUserId.getStatusCode() != 0) {
                            throw new SecResultException("PluginRegistration DELETE request failed because the StatusCode in ResDeleteUserId is " + ResDeleteUserId.getStatusCode() + " and StatusMsg is " + ResDeleteUserId.getStatusMsg(), 403);
                        }

                    }
                    // Success only returns after every id has been handled; zero URL parameters
                    // skip the block and end in the 403 below.
                    return;

                } catch (Exception ex) {
                    // Parse errors, missing rows and failed deletes are only logged here and
                    // surface as the permission-style 403 below.
                    Logger.logException(ex);
                }
            }
        }
        throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to delete Plugin Registrations.", 403);
    }

    /**
     * POST /rest/v2/PluginRegistration/ to register a plugin or POST
     * /rest/v2/PluginRegistration/Update to update a plugin
     *
     * For a Plugin Registration, submit the URL, SiteName, PluginName and
     * PluginType of the plugin as parameters.
     *
     * The service will create a PIN id and PIN that is random.
     *
     * The service will return the PIN id and PIN to the plugin.
     *
     * For a Plugin Update, submit the Email, SecSignId, PluginName and/or URL as
     * parameters.
     *
     * The service will search for the plugin reg which is associated with the
     * PIN account of the current user.
     *
     * The service will update the PluginReg object.
     *
     * The result of an update only contains information about success.
     *
     * {@inheritDoc} 
     */
    @Override
    protected void doPost(RequestContext context, Connection con) throws SecResultException {

        // Every POST, register or update, is refused with 403 while no licence is set.
        if (!context.getLicence().isLicenceSet()) {
            Logger.logWarning("PluginRegistration request failed because the licence is not set");
            throw new SecResultException("PluginRegistration Request Failed.", 403);
        }

        if (isUsingRestDefaults() && getPathParamCount() > 1) {
            throw wrongParameterCount();
        }

        PluginRegDao pluginRegDao = new PluginRegDao(context, getIdentityProvider());

        // With REST defaults and no URL parameter this calls getUrlParam(0), whose behaviour then
        // depends on the base class.
        if (isUsingRestDefaults() && "Update".equalsIgnoreCase(getPathParam(0))) {

            if (!permissionChecker.hasPermission("welroren.secsignid.rest.v2.PluginRegistration.updatePluginRegs", context, con)) {
                Logger.logWarning("PluginRegistration request failed because the user " + permissionChecker.getUserName() + " is missing the correct data process right to update a plugin registration on the id server (" + "welroren.secsignid.rest.v2.PluginRegistration.updatePluginRegs" + ")");
                throw new SecResultException("PluginRegistration Request Failed.", 403);
            }

            // At least one of the four fields must be given, otherwise the update would change
            // nothing but the timestamp.
            if (getFirstParamValue("email") == null && getFirstParamValue("secSignId") == null
                    && getFirstParamValue("pluginName") == null && getFirstParamValue("url") == null) {
                Logger.logWarning("PluginRegistration update request failed because email and secsignid and pluginName and url are not set.");
                throw new SecResultException("PluginRegistration Request Failed.", 403);
            }

            // then search for the PIN Account based on the Pin => UserId of the currently loggedin user
            Pin pin = permissionChecker.getCurrentUser().getPin();

            // the current user has no PIN account
            if (pin == null) {
                Logger.logWarning("PluginRegistration request failed because the user " + permissionChecker.getUserName() + " is not a PIN account.");
                throw new SecResultException("PluginRegistration Request Failed.", 403);
            }

            // The registration to update is always the one bound to the caller's own PIN account;
            // no id is taken from the request.
            Long pinId = pin.getId();

            Long secSignIdId = null;

            try {
                if (getFirstParamValue("secSignId") != null) {
                    // An unknown SecSign ID throws and is reported as such; a null result only
                    // leaves the stored ID unchanged.
                    SecSignID secSignID = resolveSecSignId(getFirstParamValue("secSignId"), true, context, con);

                    if (secSignID != null) {
                        secSignIdId = secSignID.getId();
                    }
                }

            } catch (Exception e) {
                Logger.logException(e);
                Logger.logError("PluginRegistration update request failed because the SecSign ID username is unknown.");
                throw new SecResultException("PluginRegistration request failed because the SecSign ID username is unknown.", 403);
            }

            try {

                PluginReg examplePluginReg = new PluginReg();
                examplePluginReg.setPinId(pinId);

                List<PluginReg> regs = pluginRegDao.findByExample(examplePluginReg, con);

                // Zero or several registrations for one PIN are both rejected, so the update never
                // picks among duplicates.
                if (regs.size() != 1) {
                    // there not one plugin reg => error
                    throw new SecResultException("PluginRegistration update request failed there is not one PluginReg with PinId " + pinId, 403);
                }

                // update plugin reg with the fields if provided
                PluginReg reg = regs.get(0);

                if (secSignIdId != null) {
                    reg.setSecSignId(secSignIdId);
                }

                if (getFirstParamValue("email") != null) {
                    reg.setEmail(getFirstParamValue("email"));
                }

                if (getFirstParamValue("pluginName") != null) {
                    reg.setPluginName(getFirstParamValue("pluginName"));
                }

                // The URL is cut to 255 characters, for example 300 characters become the first
                // 255; unlike registration it is not checked for being a well-formed URL.
                String url = getFirstParamValue("url");
                if (url != null) {
                    // if the url is after that longer than 255 chars, we cut it to 255 chars
                    if (url.length() > 255) {
                        url = url.substring(0, 255);
                    }
                    reg.setUrl(url);
                }

                reg.setLastInfoUpdate(new Date());

                pluginRegDao.update(reg, con);

                Logger.logTrace("Updated Plugin Registration for PIN account " + pin.getExtAccountName() + " with SecSignID " + getFirstParamValue("secSignId") + " and email " + getFirstParamValue("email") + " and pluginName " + getFirstParamValue("pluginName") + " and URL " + url);

                // if all is ok, we report success
                result = new HashMap<String, Object>();
                result.put("success", Boolean.TRUE);

            } catch (Exception e) {
                Logger.logException(e);
                // The message mentions creating a PIN account, but this catch covers the update
                // path, including the thrown not-exactly-one error.
                Logger.logError("PluginRegistration update request failed because the creation of the pin account has failed.");
                throw new SecResultException("PluginRegistration request failed", 403);
            }

        } else {

            // --------------------------------------------------------------------------------
            // try to do the plugin registration
            // --------------------------------------------------------------------------------

            if (!permissionChecker.hasPermission("welroren.secsignid.rest.v2.PluginRegistration.createPluginRegs", context, con)) {
                Logger.logWarning("PluginRegistration request failed because the user " + permissionChecker.getUserName() + " is missing the correct data process right to register a plugin on the id server (" + "welroren.secsignid.rest.v2.PluginRegistration.createPluginRegs" + ")");
                throw new SecResultException("PluginRegistration Request Failed.", 403);
            }

            // check url
            String url = getFirstParamValue("url");
            if (url == null) {
                Logger.logWarning("PluginRegistration request failed because the url is null");
                throw new SecResultException("PluginRegistration request failed because the url parameter is missing.", 403);
            }

            // if the url is after that longer than 255 chars, we cut it to 255 chars
            if (url.length() > 255) {
                url = url.substring(0, 255);
            }

            // check if url is a valid url by cerating a url object
            try {
                // Only syntax is checked by the URL constructor; no connection to the plugin host
                // is made.
                new URL(url);
            } catch (MalformedURLException e) {
                Logger.logException(e);
                Logger.logError("Service URL is malformed: " + url);
                throw new SecResultException("PluginRegistration request failed because the url is malformed.", 403);
            }

            // check SiteName
            String siteName = getFirstParamValue("siteName");
            if (siteName == null) {
                Logger.logWarning("PluginRegistration request failed because the siteName is null");
                throw new SecResultException("PluginRegistration request failed because the siteName parameter is missing.", 403);
            }

            String pluginName = getFirstParamValue("pluginName");
            if (pluginName == null) {
                Logger.logWarning("PluginRegistration request failed because the pluginName is null");
                throw new SecResultException("PluginRegistration request failed because the pluginName parameter is missing.", 403);
            }

            // check plugintype
            int pluginType;
            try {
                // A missing value makes parseInt throw, and the range error thrown inside is also
                // caught, so both give the "missing or not valid" message; allowed values are 1 to
                // 7.
                pluginType = Integer.parseInt(getFirstParamValue("pluginType"));
                if (pluginType != 1
                        && pluginType != 2
                        && pluginType != 3
                        && pluginType != 5
                        && pluginType != 4
                        && pluginType != 6
                        && pluginType != 7) {
                    Logger.logWarning("PluginRegistration request failed because the pluginType has the unknown value : " + pluginType);
                    throw new SecResultException("PluginRegistration request failed because the pluginType parameter is not valid.", 403);
                }
            } catch (Exception e) {
                Logger.logWarning("PluginRegistration request failed because the pluginType is null or not an integer: " + getFirstParamValue("pluginType"));
                throw new SecResultException("PluginRegistration request failed because the pluginType parameter is missing or not valid.", 403);
            }

            String remoteAddr = getRemoteAddress().toString();
            Date now = new Date();

            try {
                // Rate limiting is keyed by the caller's remote address, which is what the DAO is
                // given here despite the method name.
                List<PluginReg> regs = pluginRegDao.findByPinId(remoteAddr, con);
                if (!regs.isEmpty()) {
                    Date fiveMinutesAgo = DateUtils.minutesFromNow(-5);
                    Date sixtyMinutesAgo = DateUtils.minutesFromNow(-60);
                    int regsInLastHour = 0;
                    Logger.logTrace("There are " + regs.size() + " plugin registrations for the IP " + remoteAddr);
                    for (PluginReg pluginReg : regs) {
                        // if the IP address has already requested a reg less than 5 mins ago
                        if (pluginReg.getDateCreated().after(fiveMinutesAgo)) {
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                            Logger.logError("PluginRegistration request failed because the IP " + remoteAddr + " has already tried to reg a plugin in the last 5 mins. Last Access at " + sdf.format(pluginReg.getDateCreated()) + ". This request is for URL: " + url + " SiteName:" + siteName + " PluginName:" + pluginName + " PluginType:" + PluginTypeDao.getPluginTypeName(pluginType));
                            throw new SecResultException("PluginRegistration request failed", 403);
                        }
                        if (pluginReg.getDateCreated().after(sixtyMinutesAgo)) {
                            regsInLastHour++;
                        }
                    }
                    // if the IP address has already registered three or more plugins during the last hour
                    if (regsInLastHour >= 3) {
                        Logger.logError("PluginRegistration request failed because the IP " + remoteAddr + " has already registered three plugin in the last hour. This request is for URL: " + url + " SiteName:" + siteName + " PluginName:" + pluginName + " PluginType:" + PluginTypeDao.getPluginTypeName(pluginType));
                        throw new SecResultException("PluginRegistration request failed", 403);
                    }
                }
            } catch (Exception e) {
                // The rate-limit rejections above are caught here too, so they leave as 503 rather
                // than 403.
                Logger.logException(e);
                Logger.logError("PluginRegistration request failed because the IP check failed.");
                throw new SecResultException("Request failed because of there were too many request from this IP.", 503);
            }

            // 3.) Determine the password policy
            Long orgId = permissionChecker.getCurrentUser().getOrgId();

            PinTanAdmin pta = PinTanAdminDao.createDefaultPolicy(-1, orgId);

            // The returned password has at least 14 characters with at least two digits, two lower
            // and two upper case letters and no special characters.
            pta.setMinPinLength(14);

            pta.setAllowSpecialChars(false);

            pta.setMinNumDigits(2);
            pta.setMinNumLowerCase(2);
            pta.setMinNumUpperCase(2);

            String password = SecSignIdManager.generatePasswordFromPolicy(pta);

            String pluginUserGroupName;
            String pluginTypeString;
            // The type number fixes both the account name prefix and the user group; the default
            // is unreachable after the range check above.
            switch (pluginType) {
                case 1:
                    pluginTypeString = "ATLASSIAN";
                    pluginUserGroupName = "Atlassian Addons";
                    break;
                case 2:
                    pluginTypeString = "NEXTCLOUD";
                    pluginUserGroupName = "Nextcloud Addons";
                    break;
                case 3:
                    pluginTypeString = "SHIBBOLETH";
                    pluginUserGroupName = "Shibboleth Addons";
                    break;
                case 4:
                    pluginTypeString = "CUSTOM";
                    pluginUserGroupName = "Custom Addons";
                    break;
                case 5:
                    pluginTypeString = "TYPO3";
                    pluginUserGroupName = "Typo3 Addons";
                    break;
                case 6:
                    pluginTypeString = "ADFS";
                    pluginUserGroupName = "ADFS Addons";
                    break;
                case 7:
                    pluginTypeString = "KEYCLOAK";
                    pluginUserGroupName = "Keycloak Addons";
                    break;
                default:
                    throw new SecResultException("PluginRegistration request failed because plugintype is unknown.", 403);
            }

            try {

                // 4.) Create the PIN Account

                // 4.1) Determine which name to choose
                PinAccountService pinAccountService = new PinAccountService(context, getIdentityProvider());

                String plainPluginAccountName;
                String pluginAccountName;

                // A second policy, uppercase letters and digits only with at least 12 characters,
                // is used to make the random account name suffix.
                pta = PinTanAdminDao.createDefaultPolicy(-1, orgId);

                pta.setMinPinLength(12);
                pta.setMinNumDigits(2);
                pta.setMinNumUpperCase(2);
                pta.setAllowDigits(true);
                pta.setAllowLowerCase(false);
                pta.setAllowUpperCase(true);
                pta.setAllowSpecialChars(false);

                // New names are drawn until one is not yet used in the organisation, for example
                // PLUGIN_NEXTCLOUD_ followed by the suffix.
                do {
                    plainPluginAccountName = SecSignIdManager.generatePasswordFromPolicy(pta);
                    pluginAccountName = "PLUGIN_" + pluginTypeString + "_" + plainPluginAccountName;
                } // try to find the name of the plugin account until we find one which is not used
                while (pinAccountService.existsPinAccount(con, orgId, pluginAccountName));

                // a) determine the organization shortname
                String orgShortname = new OrgDao(context, getIdentityProvider()).getShortNameByOrgId(con, getOrgId());

                // b) create the request
                ReqCreateAccount reqCreateAccount = new ReqCreateAccount();
                reqCreateAccount.setPIN(password);
                reqCreateAccount.setAccount(pluginAccountName);
                reqCreateAccount.setOrgShortName(orgShortname);

                // c) create the account
                ResCreateAccount resCreateAccount = pinAccountService.createAccount(con, permissionChecker.getCurrentUser(), orgId, reqCreateAccount);

                // d) check result
                if (resCreateAccount.getStatusCode() != 0) {
                    throw new SecResultException("PluginRegistration request failed because the StatusCode in ResCreateAccount is " + resCreateAccount.getStatusCode() + " and StatusMsg is " + resCreateAccount.getStatusMsg(), 403);
                } else {
                    Logger.logTrace("Created PIN Account '" + pluginAccountName + "'");
                }
                Long pinId = resCreateAccount.getPin().getId();

                // ------------ Set the UserGroup for this PIN account ---------------------------------------
                UserRoleDao userRoleDao = new UserRoleDao(context, getIdentityProvider());
                UpdateUserRoleRequest userRoleRequest = new UpdateUserRoleRequest();
                userRoleRequest.setUserId(resCreateAccount.getPin().getUserIdId().intValue());
                userRoleRequest.setRoles(new String[]{pluginUserGroupName});

                KeyResponse userRoleResponse = userRoleDao.updateUserRoles(con, userRoleRequest);

                if (userRoleResponse.getStatusCode() != 0) {
                    throw new SecResultException("PluginRegistration request failed because the StatusCode in ResUpdateUserRole is " + userRoleResponse.getStatusCode() + " and StatusMsg is " + userRoleResponse.getStatusMsg(), 403);
                } else {
                    Logger.logTrace("Added PIN Account to UserGroup '" + pluginUserGroupName + "'");
                }

                PluginReg pluginReg = new PluginReg();
                // This access date is what later requests from the same address are rate-limited
                // against.
                pluginReg.setDateCreated(now);
                pluginReg.setIpAddress(remoteAddr);
                pluginReg.setPinId(pinId);
                pluginReg.setPluginTypeId((long) pluginType);
                pluginReg.setPluginName(pluginName);
                pluginReg.setSiteName(siteName);
                pluginReg.setUrl(url);

                // The registration row is written last; earlier failures can leave a created PIN
                // account without a registration.
                pluginRegDao.insert(pluginReg, con);

                Logger.logTrace("Registered Plugin for URL '" + url + "' and siteName '" + siteName + "' and plugin '" + pluginName + "' of type " + PluginTypeDao.getPluginTypeName(pluginType));

                // if all is ok, we send the new password back
                result = new HashMap<String, Object>();
                result.put("accountName", pluginAccountName);
                // The plain password only appears in this response and has to be kept by the
                // plugin.
                result.put("password", password);

            } catch (Exception e) {
                // Every failure after the rate check, including a non-zero status from account
                // creation or group assignment, ends as a generic 403.
                Logger.logException(e);
                Logger.logError("PluginRegistration request failed because the creation of the pin account has failed.");
                throw new SecResultException("PluginRegistration request failed", 403);
            }
        }
    }

}
