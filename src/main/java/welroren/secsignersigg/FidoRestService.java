/*
 * Serves REST endpoints for the FIDO credentials of SecSign IDs. GET lists an ID's credentials,
 * shows one credential or reports whether credentials exist for a relying party. DELETE removes
 * credentials by database id. POST runs the registration and authentication ceremonies, each in a
 * Start step and a Finish step. Every handler checks the licence first, then the default-URL form,
 * then permissions, and writes its answer into the inherited result map, which createHtml renders
 * for HTML clients. Ceremony work goes to FidoCeremonyService with a fresh FidoCredentialService
 * per call, and logFidoUse records successful ceremony steps and failed authentication finishes.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;

/**
 * REST Service to handle the FIDO protocol.
 */
public class FidoRestService extends RestRequest {

    /**
     * Limits this resource to the inherited methodsGetPostDelete set, so only the doGet, doPost
     * and doDelete handlers below are reachable.
     */
    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPostDelete;
    }

    /**
     * Handles three default-URL shapes: /{id} lists all credentials, /{id}/{credentialDbId}
     * returns one credential, and /{id}/{rpId}/exists reports existence for a relying party. After
     * the permission check, an unknown ID, a credential owned by another ID and any lookup
     * exception all end in the same 403 text.
     */
    @Override
    protected void doGet(RequestContext requestContext, Connection dbConnection) throws SecResultException {
        // The licence is checked before the path or permissions, so an unlicensed server answers
        // 503 to every GET.
        if (!requestContext.getLicence().isFidoEnabled()) {
            Logger.logError("FIDO is not enabled in your licence file. Please call Examplesoft for a licence upgrade.");
            throw new SecResultException("FIDO not enabled on the server.", 503);
        }
        String secsignid = null;
        Long credentialDbId = null;
        String rpId = null;

        // check the URL to call the Defaults
        if (!isUsingRestDefaults()) {
            // Requests that do not use the default path parameters are refused with 403 instead of
            // a parameter-count error.
            Logger.logWarning("Called /rest/v2/FIDO without parameters");
            throw new SecResultException(
                    "User '" + permissionChecker.getUserName() + "' is not allowed to get FIDO credentials.", 403);
        }

        // check the presence of the GetUserDetails or logged in user is getting his own details
        boolean hasGetUserDetails = permissionChecker
                .hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetails", requestContext, dbConnection)
                || getPathParam(0).equalsIgnoreCase(permissionChecker.getUserName());
        // The FIDO-specific permission is only consulted when the caller lacks getUserDetails and
        // is not the requested ID. For example, user alice requesting /Alice passes through the
        // case-insensitive self-match without holding either permission.
        if (!hasGetUserDetails && !permissionChecker
                .hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsFidoDevices", requestContext, dbConnection)) {
            throw new SecResultException(
                    "User '" + permissionChecker.getUserName() + "' is not allowed to get FIDO credentials.", 403);
        }

        // More than three path segments are rejected before any database lookup.
        if (getPathParamCount() > 3) {
            // /secsignIdName/rpid/exists or secsignIdName/credentialDbId
            throw wrongParameterCount();
        }
        // With three segments the third must be "exists" in any case, for example
        // /alice/example.com/exists, which sets both secsignid and rpId.
        if (getPathParamCount() == 3) {
            // /secsignIdName/rpid/exists
            if (!getPathParam(2).equalsIgnoreCase("exists")) {
                throw unknownParameter();
            } else {
                secsignid = getPathParam(0);
                rpId = getPathParam(1);
            }
        } else if (getPathParamCount() == 2) {
            // list the details of a single key
            secsignid = getPathParam(0);
            // The second segment must parse as a decimal long, for example /alice/42 gives
            // credentialDbId 42; leading text such as "abc" makes Long.parseLong throw.
            credentialDbId = Long.parseLong(getPathParam(1));
        } else {
            // By default give all users the list of their FIDO credentials
            secsignid = getPathParam(0);
        }

        // Every branch above assigns segment 0, so this only triggers when getPathParam(0) itself
        // returns null.
        if (secsignid == null) {
            throw new SecResultException(
                    "User '" + permissionChecker.getUserName() + "' is not allowed to get FIDO credentials.", 403);
        }

        // The ID is lowercased before lookup, as in doDelete and doPost, so /Alice and /alice
        // resolve to the same ID.
        SecSignID secSignId = getSecSignId(secsignid.toLowerCase(), requestContext, dbConnection);
        if (secSignId == null) {
            // SecSignId was not found by findSecSignId method
            throw new SecResultException(
                    "User '" + permissionChecker.getUserName() + "' is not allowed to get FIDO credentials.", 403);
        } else if (rpId != null) {
            // /secsignIdName/rpid/exists
            FidoCredentialService fidoCredentialService = new FidoCredentialService(requestContext, getIdentityProvider());
            try {
                // The raw list is cast element by element to FidoCredential below.
                List credentials = fidoCredentialService.findByIdAndRpId(secSignId.getId(), rpId, dbConnection);
                // Both keys are always written, so a client can read exists and fidoCredentialIds
                // without checking for them; no match gives false and an empty list.
                if (!credentials.isEmpty()) {
                    result.put("exists", Boolean.TRUE);
                    List credentialIds = new LinkedList();
                    for (Iterator i = credentials.iterator(); i.hasNext(); ) {
                        FidoCredential fidoCredential = (FidoCredential) i.next();
                        credentialIds.add(fidoCredential.getId());
                    }
                    result.put("fidoCredentialIds", credentialIds);
                } else {
                    result.put("exists", Boolean.FALSE);
                    result.put("fidoCredentialIds", new LinkedList());
                }
            } catch (Exception e) {
                // Lookup failures are logged and turned into the same 403 as an unknown ID.
                Logger.logException(e);
                throw new SecResultException(
                        "User '" + permissionChecker.getUserName() + "' is not allowed to get FIDO credentials.",
                        403);
            }
        } else if (credentialDbId != null) {
            // secsignid/credentialDbId
            FidoCredentialService fidoCredentialService = new FidoCredentialService(requestContext, getIdentityProvider());
            try {
                // The result map is replaced by the credential details, and the owner's user name
                // is added for rendering.
                result = fidoCredentialService.getCredentialDetails(credentialDbId, dbConnection);
                result.put("secsignid", secSignId.getUserName());
                // The details carry the owning secSignIdId; equals compares the boxed ids, so
                // credential 42 owned by id 7 requested through an ID whose id is 9 is refused.
                // The exception thrown here is caught by the catch below and rethrown as an
                // identical 403 after logging.
                if (!result.get("secSignIdId").equals(secSignId.getId())) {
                    // any failure is reported as access forbidden
                    Logger.logError("FidoCredential doesn't belong to SecSign ID " + secSignId.getUserName() + " but to SecSignIdId "
                            + result.get("secSignIdId"));
                    throw new SecResultException(
                            "User '" + permissionChecker.getUserName() + "' is not allowed to get FIDO credentials.",
                            403);
                }

            } catch (Exception e) {
                // any failure is reported as access forbidden
                Logger.logException(e);
                // Also reached by the ownership mismatch above, so callers see one message for
                // every failure.
                throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get FIDO credentials.",
                        403);
            }
        } else {
            // list all FIDO credentials of the SecSign ID
            FidoCredentialService fidoCredentialService = new FidoCredentialService(requestContext, getIdentityProvider());
            try {
                // The listing replaces the result map, which createHtml then renders with the
                // fidodevice template.
                result = fidoCredentialService.listBySecSignId(secSignId, dbConnection);

            } catch (Exception e) {
                // any failure is reported as access forbidden
                Logger.logException(e);
                throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get FIDO credentials.",
                        403);
            }

        }
    }

    /**
     * For default URLs the start path points at the ID's detail resource, for example restBasePath
     * + "/alice" for /alice; other requests use the base behaviour.
     */
    @Override
    public String getStartPath(RequestContext requestContext, Connection dbConnection) {
        if (isUsingRestDefaults()) {
            // called using the default URL> Return the location to the SecSignId resource
            String secsignid = getPathParam(0);
            return SecSignIdDetailsResource.restBasePath + "/" + secsignid;
        } else {
            return super.getStartPath(requestContext, dbConnection);
        }
    }

    @Override
    public StringBuilder createHtml() {
        // Mirrors the path shapes of doGet: two segments render the details pattern, three (the
        // exists query) produce no HTML, and one segment renders the list from result.
        if (isUsingRestDefaults()) {
            if (getPathParamCount() == 2) {
                // we have fido credential details
                return buildFidoDeviceDetails();
            } else if (getPathParamCount() == 3) {
                // we have exists
                return null;
            } else {
                // we have a collection of fidodevices
                return renderTemplate(result, "fidodevice", true);
            }
        } else {
            // Non-default URLs produce no HTML.
            return null;
        }
    }

    /**
     * Relies on result holding the map from getCredentialDetails plus secsignid; its values are
     * escaped into the details pattern's placeholders.
     */
    private final StringBuilder buildFidoDeviceDetails() {
        // get the template
        StringBuilder template = getPatternText("pattern/pattern_fidodevice_details.html");
        StringUtil.replaceKeysEscaped(template, toReplaceValues(result));
        return template;
    }

    /**
     * Only /{id}/{dbIds} is accepted, where dbIds is a comma-separated list of credential database
     * ids. The caller needs deleteSecSignId, deleteFidoDevice, or must be the ID itself.
     */
    @Override
    protected void doDelete(RequestContext requestContext, Connection dbConnection) throws SecResultException {
        // Licence check first, as in doGet, giving 503 before any other work.
        if (!requestContext.getLicence().isFidoEnabled()) {
            Logger.logError("FIDO is not enabled in your licence file. Please call Examplesoft for a licence upgrade.");
            throw new SecResultException("FIDO not enabled on the server.", 503);
        }
        // check the URL to call the Defaults
        if (!isUsingRestDefaults()) {
            Logger.logWarning("Called DELETE /rest/v2/FIDO without parameters");
            throw new SecResultException(
                    "User '" + permissionChecker.getUserName() + "' is not allowed to delete FIDO credentials.", 403);
        }

        // check the presence of the deleteSecSignId or deleteFidoDevice or if this is the correct user
        boolean hasDeleteSecSignId = permissionChecker
                .hasPermission("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId", requestContext, dbConnection);
        boolean hasDeleteFidoDevice = permissionChecker
                .hasPermission("welroren.secsignid.rest.v2.FIDOSettings.deleteFidoDevice", requestContext, dbConnection);
        // The three ways to pass are folded into one flag; the self-match ignores case, so alice
        // may delete from /Alice.
        hasDeleteSecSignId = hasDeleteSecSignId || hasDeleteFidoDevice || getPathParam(0).equalsIgnoreCase(permissionChecker.getUserName());
        if (!hasDeleteSecSignId) {
            throw new SecResultException(
                    "User '" + permissionChecker.getUserName() + "' is not allowed to delete FIDO credentials.", 403);
        }

        // More than two segments is a parameter error; fewer than two reaches the final else,
        // which refuses deleting all credentials.
        if (getPathParamCount() > 2) {
            // /secsignIdName/fidoCredentialDbId
            throw wrongParameterCount();
        }

        if (getPathParamCount() == 2) {
            // delete the fido credential with the DbId
            String secsignid = getPathParam(0);
            String fidoCredentialDbIds = getPathParam(1);
            // For example "12,15" yields two ids handled in order; a piece that is not a number
            // makes parseLong throw inside the try, giving 403.
            String[] fidoCredentials = fidoCredentialDbIds.split(",");
            SecSignID secSignId = getSecSignId(secsignid.toLowerCase(), requestContext, dbConnection);
            FidoCredentialService fids = new FidoCredentialService(requestContext, getIdentityProvider());
            try {
                // Ids are processed one at a time, and each deletion is issued before the next id
                // is fetched and checked.
                for (String fidoCredentialDbId : fidoCredentials) {
                    Logger.logTrace("Deleting FIDO device " + fidoCredentialDbId + " for SecSign ID " + secsignid);
                    FidoCredential fidoCredential = fids.getById(Long.valueOf(Long.parseLong(fidoCredentialDbId)), dbConnection);
                    // A credential is only deleted when its owner id equals the resolved ID's id;
                    // otherwise the 403 thrown here is caught below and rethrown with the same
                    // text.
                    if (fidoCredential.getSecSignIdId().equals(secSignId.getId())) {
                        // The delete call receives a new object that carries only the database id
                        // of the fetched credential.
                        FidoCredential credential = new FidoCredential();
                        credential.setId(fidoCredential.getId());
                        fids.delete(credential, dbConnection);
                    } else {
                        Logger.logError("FidoCredential doesn't belong to SecSign ID " + secSignId.getUserName() + " but to SecSignIdId "
                                + fidoCredential.getSecSignIdId());
                        throw new SecResultException(
                                "User '" + permissionChecker.getUserName() + "' is not allowed to delete FIDO credentials.",
                                403);
                    }
                }
            } catch (Exception e) {
                // Any failure, including a missing credential or an ownership mismatch, becomes
                // one 403.
                Logger.logException(e);
                throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to delete FIDO credentials.",
                        403);
            }
        } else {
            // deleting all fido credentials is not allowed
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to delete FIDO credentials.",
                    403);
        }

    }

    /**
     * Handles the FIDO ceremonies Register/Start, Register/Finish, Authenticate/Start and Authenticate/Finish.
     */
    @Override
    protected void doPost(RequestContext requestContext, Connection dbConnection) throws SecResultException {
        // Licence check first, giving 503 for every ceremony.
        if (!requestContext.getLicence().isFidoEnabled()) {
            Logger.logError("FIDO is not enabled in your licence file. Please call Examplesoft for a licence upgrade.");
            throw new SecResultException("FIDO not enabled on the server.", 503);
        }
        // Method not allowed without any parameter
        if (!isUsingRestDefaults() || getPathParamCount() < 2) {
            // At least two segments are required, naming the ceremony and the step, for example
            // /Register/Start or /Authenticate/Finish.
            Logger.logWarning("FIDO REST request failed because it is malformed: urlParameter=Length is " + getPathParamCount());
            throw new SecResultException("FIDO REST Request Failed.", 403);
        }

        // Registration binds a new credential to the ID named by the userName parameter, which may
        // differ from the caller.
        if (getPathParam(0).equalsIgnoreCase("Register")) {
            // A null permission checker means no authenticated caller, and registration needs one.
            if (permissionChecker == null) {
                Logger.logWarning("FIDO REST request failed because registration is only allowed for authenticated users.");
                throw new SecResultException("FIDO REST Request Failed.", 403);
            }
            // userName selects the target ID; only a SysAdmin session user may name an ID other
            // than their own.
            String userName = getFirstParamValue("userName");
            if (userName == null) {
                Logger.logWarning("FIDO REST request failed because the userName is null");
                throw new SecResultException("FIDO REST Request Failed.", 403);
            }

            // the plugin name is taken from the PIN session if there is one, otherwise it is the Dashboard
            String pluginName = "Dashboard";
            // Session users are logged-in users not using a PIN account; PIN-account callers take
            // the else branch, which needs a permission and an access token.
            boolean isSessionUser = permissionChecker.getUserName() != null && !permissionChecker.isPinAccount();
            // The ID is resolved before the access checks because checkAccessToken needs it.
            SecSignID secSignId = getSecSignId(userName.toLowerCase(), requestContext, dbConnection);
            String clientBrowserUserAgent;

            if (isSessionUser) {
                // check if the user is in the SysAdmin group so we can
                // compare the logged in user and the provided userName
                if (!userName.equalsIgnoreCase(permissionChecker.getUserName())) {
                    // A mismatched user name is only allowed for members of the SysAdmin group;
                    // everyone else gets 403.
                    if (permissionChecker.isSysAdmin(requestContext, dbConnection)) {
                        Logger.logTrace("The username does not equal the logged in secsign id: userName=" + userName + " loggedInSecSignId="
                                + permissionChecker.getUserName() + " but the user is in the SysAdmin group so we allow the adding of a FIDO device.");
                    } else {
                        Logger.logWarning("FIDO REST request failed because the username does not equal the logged in secsign id: userName=" + userName
                                + " loggedInSecSignId=" + permissionChecker.getUserName() + " and the logged in user is also not in the SysAdmin group.");
                        throw new SecResultException("FIDO REST Request Failed.", 403);
                    }
                }
                // Session users send the request from their browser, so its own user agent is
                // recorded.
                clientBrowserUserAgent = getRequest().getUserAgent();
            } else {
                // check the permission and our access token
                String givenSecSignIdPermission = "welroren.secsignid.rest.v2.FIDO.register";
                // PIN-account callers need the FIDO register permission in addition to the access
                // token.
                if (!permissionChecker.hasPermission(givenSecSignIdPermission, requestContext, dbConnection)) {
                    Logger.logWarning("FIDO REST request failed because the user " + permissionChecker.getUserName() + " is missing the correct"
                            + " data process right to register a FIDO device on the id server (" + givenSecSignIdPermission + ")");
                    throw new SecResultException("FIDO REST Request Failed.", 403);
                }
                // The accesstoken parameter is checked against the target ID with the purpose
                // "FIDODevice" before any ceremony work.
                AccessTokenRestResource.checkAccessToken(secSignId, "FIDODevice", getFirstParamValue("accesstoken"), session, dbConnection);
                try {
                    // The plugin name lookup is best effort: any exception is logged and the name
                    // stays "Dashboard".
                    if (permissionChecker.getCurrentUser().getPin() != null) {
                        PluginRegDao dao = new PluginRegDao(RequestContext.getInstance(), null);
                        pluginName = dao.getPluginName(permissionChecker.getCurrentUser().getPin(), dbConnection);
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
                // For PIN-account calls the browser user agent comes from the
                // clientBrowserUserAgent parameter rather than from the request.
                clientBrowserUserAgent = getFirstParamValue("clientBrowserUserAgent");
            }

            if (getPathParam(0).equalsIgnoreCase("Register") && getPathParam(1).equalsIgnoreCase("Start")) {
                // create the credential creation options for the client
                String rpId = getFirstParamValue("rpId");
                String rpName = getFirstParamValue("rpName");
                String credentialNickName = getFirstParamValue("credentialNickname");
                String hardwareTokenOrPlatformAuthenticator = getFirstParamValue("hardwareTokenOrPlatformAuthenticator");
                String userDisplayName = getFirstParamValue("userDisplayName");

                // rpId and rpName are required; a missing nickname becomes "FIDO Authenticator"
                // instead of failing.
                if (rpId == null) {
                    Logger.logWarning("FIDO REST request failed because the rpId is null");
                    throw new SecResultException("FIDO REST Request Failed.", 403);
                } else if (rpName == null) {
                    Logger.logWarning("FIDO REST request failed because the rpName is null");
                    throw new SecResultException("FIDO REST Request Failed.", 403);
                } else if (credentialNickName == null) {
                    Logger.logTrace("Credential Nickname for FIDO device not specified. Using default one.");
                    credentialNickName = "FIDO Authenticator";
                }

                // The display name falls back to the user name.
                if (userDisplayName == null) {
                    userDisplayName = userName;
                }

                // The restriction is optional; null passes through unchanged, and only
                // "HardwareToken" or "PlatformAuthenticator" in any case are accepted, anything
                // else is 403.
                if (hardwareTokenOrPlatformAuthenticator != null) {
                    if (hardwareTokenOrPlatformAuthenticator.equalsIgnoreCase("HardwareToken")) {
                        Logger.logTrace("Requested Registration for FIDO Hardware Token only.");
                    } else if (hardwareTokenOrPlatformAuthenticator.equalsIgnoreCase("PlatformAuthenticator")) {
                        Logger.logTrace("Requested Registration for FIDO Platform Authenticator only.");
                    } else {
                        Logger.logWarning("FIDO REST request failed because the hardwareTokenOrPlatformAuthenticator has unknown value '"
                                + hardwareTokenOrPlatformAuthenticator + "'.");
                        throw new SecResultException("FIDO REST Request Failed because hardwareTokenOrPlatformAuthenticator has unknown value.",
                                403);
                    }
                }

                try {
                    // The options are nested under creationOptions in a fresh result map, and use
                    // type 45 is logged against the target ID.
                    Map attestationResult = startRegistration(
                            rpId,
                            rpName,
                            secSignId,
                            userName,
                            userDisplayName,
                            credentialNickName,
                            hardwareTokenOrPlatformAuthenticator,
                            clientBrowserUserAgent,
                            requestContext,
                            dbConnection);
                    result = new HashMap<>();
                    result.put("creationOptions", attestationResult);
                    logFidoUse(45, new Date(), rpId, pluginName, secSignId.getId(), dbConnection);
                } catch (Exception e) {
                    // Any failure while building the options becomes a generic 403; no use entry
                    // is written for it.
                    Logger.logError("FIDO Register Start REST request failed: " + e);
                    Logger.logException(e);
                    throw new SecResultException("FIDO REST Request Failed.", 403);
                }
            } else if (getPathParam(0).equalsIgnoreCase("Register") && getPathParam(1).equalsIgnoreCase("Finish")) {
                String credentialId = getFirstParamValue("credentialId");
                String clientDataJson = getFirstParamValue("clientDataJSON");
                String attestationObject = getFirstParamValue("attestationObject");

                // All three values from the client's attestation response are required.
                if (credentialId == null) {
                    Logger.logWarning("FIDO REST request failed because the credentialId is null");
                    throw new SecResultException("FIDO REST Request Failed.", 403);
                } else if (clientDataJson == null) {
                    Logger.logWarning("FIDO REST request failed because clientDataJSON is null");
                    throw new SecResultException("FIDO REST Request Failed.", 403);
                } else if (attestationObject == null) {
                    Logger.logWarning("FIDO REST request failed because the attestationObject is null");
                    throw new SecResultException("FIDO REST Request Failed.", 403);
                }

                try {
                    // Execute our registration / enroll process
                    result = finishRegistration(secSignId, credentialId, clientDataJson, attestationObject, requestContext, dbConnection);
                    logFidoUse(49, new Date(), null, pluginName, secSignId.getId(), dbConnection);
                    Logger.logInfo("FIDO Registration for SecSign ID '" + secSignId.getUserName() + "' was successful.");
                } catch (Exception e) {
                    Logger.logError("FIDO Register Finish REST request failed: " + e);
                    Logger.logException(e);
                    // The raw client values are logged at warning level on failure.
                    Logger.logWarning("FIDO Register Finish Failed with Parameters: username=" + userName
                            + " credentialId=" + credentialId + " clientDataJSON=" + clientDataJson
                            + " attestationObject=" + attestationObject);
                    throw new SecResultException("FIDO REST Request Failed.", 403);
                }
            } else {
                // Register with a step other than Start or Finish.
                Logger.logWarning("FIDO REST request failed because it is malformed: urlParameter[0]=" + getPathParam(0) + " urlParameter[1]="
                        + getPathParam(1));
                throw new SecResultException("FIDO REST Request Failed.", 403);
            }
        } else if (getPathParam(0).equalsIgnoreCase("Authenticate")) {
            // determine the plugin name from the PIN for PIN accounts
            String pluginName = "Dashboard";
            // Authentication may come from an anonymous caller, so both flags tolerate a null
            // permission checker.
            boolean isPinAccount = permissionChecker != null && permissionChecker.isPinAccount();
            boolean isAlreadySignedInSecSignId =
                    permissionChecker != null && permissionChecker.isDataProcessAllowed();

            // Only PIN-account callers need the authenticate permission and get a plugin name
            // lookup; everyone else keeps "Dashboard".
            if (isPinAccount) {
                String givenSecSignIdPermission = "welroren.secsignid.rest.v2.FIDO.authenticate";
                if (!permissionChecker.hasPermission(givenSecSignIdPermission, requestContext, dbConnection)) {
                    Logger.logWarning("FIDO REST request failed because the user " + permissionChecker.getUserName() + " is missing the correct"
                            + " data process right to authenticate a FIDO device on the id server (" + givenSecSignIdPermission + ")");
                    throw new SecResultException("FIDO REST Request Failed.", 403);
                }
                try {

                    if (permissionChecker.getCurrentUser().getPin() != null) {
                        PluginRegDao dao = new PluginRegDao(RequestContext.getInstance(), null);
                        pluginName = dao.getPluginName(permissionChecker.getCurrentUser().getPin(), dbConnection);
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            // Start returns the request options for the client and needs rpId and userName.
            if (getPathParam(0).equalsIgnoreCase("Authenticate") && getPathParam(1).equalsIgnoreCase("Start")) {
                String rpId = getFirstParamValue("rpId");
                String username = getFirstParamValue("userName");
                String hardwareTokenOrPlatformAuthenticator = getFirstParamValue("hardwareTokenOrPlatformAuthenticator");

                if (rpId == null) {
                    Logger.logWarning("FIDO REST request failed because the rpId is null");
                    throw new SecResultException("FIDO REST Request Failed.", 403);
                } else if (username == null) {
                    Logger.logWarning("FIDO REST request failed because the userName is null");
                    throw new SecResultException("FIDO REST Request Failed.", 403);
                }

                // Same optional authenticator restriction as in registration; unknown values give
                // 403.
                if (hardwareTokenOrPlatformAuthenticator != null) {
                    if (hardwareTokenOrPlatformAuthenticator.equalsIgnoreCase("HardwareToken")) {
                        Logger.logTrace("Requested Authentication for FIDO Hardware Token only.");
                    } else if (hardwareTokenOrPlatformAuthenticator.equalsIgnoreCase("PlatformAuthenticator")) {
                        Logger.logTrace("Requested Authentication for FIDO Platform Authenticator only.");
                    } else {
                        Logger.logWarning("FIDO REST request failed because the hardwareTokenOrPlatformAuthenticator has unknown value '"
                                + hardwareTokenOrPlatformAuthenticator + "'.");
                        throw new SecResultException("FIDO REST Request Failed because hardwareTokenOrPlatformAuthenticator has unknown value.",
                                403);
                    }
                }

                // Like the other lookups the user name is lower cased here.
                SecSignID secSignId = getSecSignId(username.toLowerCase(), requestContext, dbConnection);
                try {
                    // The options go under requestOptions in a fresh result map, and use type 48
                    // is logged with the rpId.
                    Map authenticationResult = startAuthentication(rpId, secSignId, hardwareTokenOrPlatformAuthenticator, requestContext, dbConnection);
                    result = new HashMap<>();
                    result.put("requestOptions", authenticationResult);
                    logFidoUse(48, new Date(), rpId, pluginName, secSignId.getId(), dbConnection);
                } catch (Exception e) {
                    Logger.logError("FIDO Authentication Start REST request failed: " + e);
                    Logger.logException(e);
                    throw new SecResultException("FIDO REST Request Failed.", 403);
                }
            } else if (getPathParam(0).equalsIgnoreCase("Authenticate") && getPathParam(1).equalsIgnoreCase("Finish")) {
                // Finish verifies the client's assertion; userHandle is the only value allowed to
                // be null.
                String userName = getFirstParamValue("userName");
                String credentialId = getFirstParamValue("credentialId");
                String clientDataJson = getFirstParamValue("clientDataJSON");
                String authenticatorData = getFirstParamValue("authenticatorData");
                String signature = getFirstParamValue("signature");
                String userHandle = getFirstParamValue("userHandle");

                if (userName == null) {
                    Logger.logWarning("FIDO REST request failed because the userName is null");
                    throw new SecResultException("FIDO REST Request Failed.", 403);
                }
                // The ID is resolved before the remaining parameters are validated.
                SecSignID secSignId = getSecSignId(userName.toLowerCase(), requestContext, dbConnection);

                if (credentialId == null) {
                    Logger.logWarning("FIDO REST request failed because the credentialId is null");
                    throw new SecResultException("FIDO REST Request Failed.", 403);
                } else if (clientDataJson == null) {
                    Logger.logWarning("FIDO REST request failed because clientDataJSON is null");
                    throw new SecResultException("FIDO REST Request Failed.", 403);
                } else if (authenticatorData == null) {
                    Logger.logWarning("FIDO REST request failed because the authenticatorData is null");
                    throw new SecResultException("FIDO REST Request Failed.", 403);
                } else if (signature == null) {
                    Logger.logWarning("FIDO REST request failed because the signature is null");
                    throw new SecResultException("FIDO REST Request Failed.", 403);
                }

                // rpIdForLog is looked up best effort; it is used for the use log and also decides
                // below whether a login session may be created.
                String rpIdForLog = null;
                try {
                    // look up the credential by its standard Base64 encoded id
                    String standardCredentialId = Base64Codec.encode(Base64Codec.decode(credentialId));
                    FidoCredential fidoCredential = new FidoCredentialService(RequestContext.getInstance(), null).findByCredentialId(standardCredentialId,
                            dbConnection);
                    // An unknown credential leaves rpIdForLog null, which later prevents a login
                    // session.
                    if (fidoCredential != null) {
                        rpIdForLog = fidoCredential.getRpId();
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                    Logger.logWarning("Can't get rpId for logging purposes");
                }

                try {
                    // Execute our authentication process
                    result = finishAuthentication(secSignId, credentialId, clientDataJson, authenticatorData, signature, userHandle, requestContext, dbConnection);

                    // lastauthdate is removed so it is not returned to the client; it drives the
                    // last-login update and the timestamp of use type 46.
                    Date usageDate = (Date) result.remove("lastauthdate");
                    getMobileAuthService().updateLastLogin(secSignId.getUserIdId(), usageDate, dbConnection);
                    logFidoUse(46, usageDate, rpIdForLog, pluginName, secSignId.getId(), dbConnection);
                    // No session is created for PIN accounts or callers that are already signed
                    // in; otherwise one is created only when the credential's rpId is the
                    // organisation's base URL host or one of its parent domains.
                    if (isPinAccount || isAlreadySignedInSecSignId) {
                        Logger.logInfo("FIDO Authentication for SecSign ID '" + secSignId.getUserName()
                                + "' was successful. Won't create a login session for dashboard because isPinAccount:"
                                + isPinAccount + " isAlreadySignedInSecSignId:" + isAlreadySignedInSecSignId);
                    } else if (rpIdForLog != null) {
                        if (checkRpIdMatchesBaseUrl(rpIdForLog, secSignId.getOrgId())) {
                            Logger.logInfo("FIDO Authentication for SecSign ID '" + secSignId.getUserName()
                                    + "' was successful. Starting a login session for the user and sending redirect URL.");
                            // log the user in and add the redirect URL to the result
                            permissionChecker = loginAndCreateSession(permissionChecker, secSignId.getUserName(), 1, true);
                            Map ok = createLoginResult(requestContext, getRedirectUrl(secSignId, true, requestContext, dbConnection), dbConnection);
                            result.putAll(ok);
                        } else {
                            Logger.logWarning("FIDO Authentication for SecSign ID '" + secSignId.getUserName()
                                    + "' was successful. Won't create a login session for dashboard because the rpId ("
                                    + rpIdForLog + ") is not the base URL.");
                        }
                    } else {
                        Logger.logWarning("FIDO Authentication for SecSign ID '" + secSignId.getUserName()
                                + "' was successful. Won't create a login session for dashboard because the rpId is null");
                    }
                } catch (Exception e) {
                    // A failed finish logs use type 47 with the current time; secSignId may be
                    // null here, and the id is then passed as null.
                    logFidoUse(47, new Date(),
                            rpIdForLog, pluginName, secSignId != null ? secSignId.getId() : null, dbConnection);
                    Logger.logError("FIDO Authentication Finish REST request failed: " + e);
                    Logger.logException(e);
                    // The raw assertion values are written only at trace level.
                    Logger.logTrace("FIDO Finish Auth Failed with Parameters username=" + userName
                            + " credId=" + credentialId + " clientData=" + clientDataJson
                            + " authData=" + authenticatorData + " sig=" + signature
                            + " userHandle=" + userHandle);
                    throw new SecResultException("FIDO REST Request Failed.", 403);
                }
            } else {
                // Authenticate with a step other than Start or Finish.
                Logger.logWarning("FIDO REST request failed because it is malformed: urlParameter[0]=" + getPathParam(0) + " urlParameter[1]="
                        + getPathParam(1));
                throw new SecResultException("FIDO REST Request Failed.", 403);
            }
        } else {
            // Neither Register nor Authenticate as the first segment.
            Logger.logWarning("FIDO REST request failed because it is malformed: urlParameter[0]=" + getPathParam(0) + " urlParameter[1]="
                    + getPathParam(1));
            throw new SecResultException("FIDO REST Request Failed.", 403);
        }
    }

    /**
     * Builds the registration options through FidoCeremonyService and converts them to a map with
     * toRequestMap; exceptions propagate to doPost, which turns them into 403.
     */
    private final Map<String, Object> startRegistration(
            String rpId,
            String rpName,
            SecSignID secSignId,
            String userName,
            String userDisplayName,
            String credentialNickName,
            String authenticatorType,
            String userAgent,
            RequestContext requestContext,
            Connection dbConnection
    ) throws SecSignerException, SQLException, AuthSessionException, FidoRegistrationException, BoException {
        Logger.logTrace("Start Register FIDO: rpId=" + rpId + " rpName=" + rpName + " SecSignId.userName=" + secSignId.getUserName()
                + " userName=" + userName + " userDisplayName=" + userDisplayName + " credentialNickName=" + credentialNickName
                + " HardwareTokenOrPlatformAuthenticator=" + authenticatorType + " browserUserAgent=" + userAgent);

        FidoCredentialService fidoCredentialService = new FidoCredentialService(requestContext, getIdentityProvider());
        Map attestationResult = FidoCeremonyService.createRegistrationOptions(
                rpId,
                rpName,
                secSignId,
                userName,
                userDisplayName,
                credentialNickName,
                authenticatorType,
                userAgent,
                fidoCredentialService,
                dbConnection
        ).toRequestMap();
        return attestationResult;
    }

    /**
     * Verification and storage are done by FidoCeremonyService; a normal return is reported as
     * success=true, and any failure propagates as an exception.
     */
    private final Map<String, Object> finishRegistration(SecSignID secSignId, String credentialId, String clientDataJson,
            String attestationObject, RequestContext requestContext, Connection dbConnection)
            throws URISyntaxException, SQLException, SecSignerException, LengthLimitException, JsonException, ParseException, IOException, VerificationException {

        Logger.logTrace("Finish Register FIDO for username=" + secSignId.getUserName());
        FidoCredentialService fidoCredentialService = new FidoCredentialService(requestContext, getIdentityProvider());
        FidoCeremonyService.finishRegistration(secSignId, credentialId, clientDataJson, attestationObject, fidoCredentialService, dbConnection);
        Map result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        return result;

    }

    /**
     * Builds the authentication request options for the ID and relying party, with the optional
     * authenticator restriction, and returns them as a map.
     */
    private final Map<String, Object> startAuthentication(
            String rpId,
            SecSignID secSignId,
            String authenticatorType,
            RequestContext requestContext,
            Connection dbConnection
    ) throws SecSignerException, SQLException, AuthSessionException, LengthLimitException {
        Logger.logTrace("Start Authenticate FIDO: rpId=" + rpId + " userName=" + secSignId.getUserName());
        FidoCredentialService fidoCredentialService = new FidoCredentialService(requestContext, getIdentityProvider());
        return FidoCeremonyService.createAuthenticationOptions(rpId, secSignId, authenticatorType, fidoCredentialService, dbConnection).toRequestMap();
    }

    /**
     * Returns success=true plus the date from the ceremony under lastauthdate; doPost removes that
     * key before the result is sent.
     */
    private final Map<String, Object> finishAuthentication(
            SecSignID secSignId,
            String credentialId,
            String clientDataJson,
            String authenticatorData,
            String signature,
            String userHandle,
            RequestContext requestContext,
            Connection dbConnection
    ) throws IOException, AuthSessionException, SecSignerException, SQLException, LengthLimitException, URISyntaxException, JsonException, ParseException {

        Logger.logTrace("Finish Authenticate FIDO for username=" + secSignId.getUserName());
        FidoCredentialService fidoCredentialService = new FidoCredentialService(requestContext, getIdentityProvider());
        Date lastAuthDate = FidoCeremonyService.finishAuthentication(secSignId, credentialId, clientDataJson, authenticatorData, signature, userHandle,
                fidoCredentialService, dbConnection);
        Map result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("lastauthdate", lastAuthDate);
        return result;
    }

    /**
     * Records one usage entry; the use types passed by doPost are 45 Register Start, 49 Register
     * Finish, 48 Authenticate Start, 46 a successful Authenticate Finish and 47 a failed one.
     * Database errors are logged and swallowed, so logging never aborts a ceremony.
     */
    private final void logFidoUse(final int useType,
            final Date usageDate,
            final String rpId,
            final String pluginName,
            final Long secSignIdId,
            final Connection dbConnection) {
        // Without a client address both IP fields are stored as null.
        InetAddress clientAddress = getClientAddress();
        String clientIpAddr = clientAddress != null ? clientAddress.getHostAddress() : null;
        String browserUserAgent = getRequest().getUserAgent();

        // The usage date is set as the timestamp on the business-logic object, not on the use
        // record.
        SecSignIdUseBL secSignIdUseBL = new SecSignIdUseBL(RequestContext.getInstance(), null);
        secSignIdUseBL.setTimestamp(usageDate);
        SecSignIDUse fidoUse = new SecSignIDUse();
        fidoUse.setSecSignIdId(secSignIdId);
        fidoUse.setSecSignIDUseTypeId(Long.valueOf(useType));
        fidoUse.setServiceIpAddr(clientIpAddr);
        fidoUse.setServiceStatedAddr(rpId);
        fidoUse.setServiceType("SecSign ID REST");
        fidoUse.setPluginName(pluginName);
        fidoUse.setBrowserIpAddr(clientIpAddr);
        fidoUse.setBrowserUserAgent(browserUserAgent);
        // Only for callers with a PIN is the current user's id stored in asn1MessageTypeId; other
        // uses leave it unset.
        if (permissionChecker != null && permissionChecker.getCurrentUser() != null
                && permissionChecker.getCurrentUser().getPin() != null) {
            fidoUse.setAsn1MessageTypeId(permissionChecker.getCurrentUser().getId());
        }

        try {
            secSignIdUseBL.logUse(fidoUse, dbConnection);
        } catch (Exception ex) {
            Logger.logException(ex);
            Logger.logError("Could not log the FIDO use type (" + useType + ")  in the database: " + ex.getMessage());
        }
    }

    // Checks if the rpId matches this base URL

    private static boolean checkRpIdMatchesBaseUrl(String rpId, Long orgId) {
        String baseUrl = OrgConfigDao.getBaseUrl(orgId);
        // Without a configured base URL no match is possible, so no session is created.
        if (baseUrl == null) {
            Logger.logWarning("The base URL is null so we can't check if the rpID matches.");
            return false;
        }

        try {
            String url = Url.getHostOf(baseUrl);
            if (url.equalsIgnoreCase(rpId)) {
                Logger.logInfo("The base URL Host (" + url + ") matches the rpId (" + rpId + ")");
                return true;
            }
            List<String> domains = AccessTokenRestResource.splitIntoParentDomains(url);
            for (String domain : domains) {
                if (domain.equalsIgnoreCase(rpId)) {
                    Logger.logInfo("The base URL top domain (" + domain + ") matches the rpId (" + rpId + ")");
                    return true;
                }
            }
            Logger.logWarning("The base URL Host (" + url + ") doesn't match the rpId (" + rpId + ")");
        } catch (MalformedURLException e) {
            Logger.logException(e);
            Logger.logWarning("The base URL (" + baseUrl + ")is malformed so we can't check if the rpID matches.");
            return false;
        }
        return false;
    }
}
