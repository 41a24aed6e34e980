/*
 * Serves the REST GET, POST and DELETE requests that manage OIDC identity providers within the
 * session's organization. Each verb first routes on whether REST defaults are in use and on the
 * number of path segments, then calls a private operation that checks a named permission before it
 * uses the DAOs. GET and POST first load the group names into the inherited foundGroups list,
 * which syncExternalGroups walks and buildConfigHtml prints. The operations leave their response
 * in the inherited result field, and getProvider also fills autoGroups; createHtml reads both
 * fields, so HTML output relies on a request having run earlier on the same instance.
 */
package welroren.secsignersigg;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.OidcAutoGroup;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.UsrGrpExtGrpMap;
import welroren.user.bo.UserGroup;

/**
 * REST Handler for OIDC identity provider administration.
 */
public class OidcIdentityProviderHandler extends IdentityProvRestHandler
{
    /**
     * Map from a generic group's reference id, as a string, to the group's referenced name.
     * getProvider rebuilds it on each successful lookup and buildConfigHtml writes it into the
     * page as JSON.
     */
    private Map<String, Object> autoGroups;

    /**
     * Only GET, POST and DELETE are accepted, through the set shared by the base handler.
     */
    @Override
    protected Set<Integer> allowedMethods()
    {
        return methodsGetPostDelete;
    }

    /**
     * Routes GET. With REST defaults, a single segment is either the literal "TestPermissions",
     * which tests settings passed as request parameters with no id, or a numeric provider id. Two
     * segments of the form id/TestPermissions test a stored provider, and any other shape is
     * rejected. Without REST defaults, the "names" parameter selects the id-to-name map, and
     * otherwise the full provider list is returned.
     */
    @Override
    protected void doGet(RequestContext ctxt, Connection con) throws SQLException, SecSignerException, SecResultException
    {

        // The group names are stored before routing because buildConfigHtml later prints
        // foundGroups into the page.
        List<String> foundDefaultGroups = this.getGroupNames(ctxt, con);
        this.foundGroups = foundDefaultGroups;

        if (isUsingRestDefaults())
        {

            if (getPathParamCount() == 1)
            {
                // The match is exact and case-sensitive. Any other spelling falls through to the
                // numeric parse and fails with 400.
                if (getPathParam(0).equals("TestPermissions"))
                {
                    // Handle the tests for a provider/app id
                    result = testProvider(null, ctxt, con);
                }
                else
                {
                    Long nId;
                    try
                    {
                        // A segment that getPathParamLong cannot parse throws
                        // NumberFormatException, which is logged and turned into a 400
                        // ServiceException.
                        nId = getPathParamLong(0);
                    } catch (final NumberFormatException e)
                    {
                        final String msg = "Could not convert parameter to numeric during an identity provider get request.";
                        Logger.logExceptionWithMessage(e, "The value for '" + getPathParam(0) + "' is not numeric ("
                                + getPathParam(0) + "): " + e.getMessage());
                        throw new ServiceException(400, msg);
                    }
                    result = getProvider(nId, ctxt, con);
                }
            }
            else if (getPathParamCount() == 2)
            {
                // In the two-segment form the id comes first and the literal second, so
                // "5/TestPermissions" tests the stored provider 5.
                if (getPathParam(1).equals("TestPermissions"))
                {
                    // Handle the tests for a provider/app id
                    Long nId;
                    try
                    {
                        // This parse follows the same rule as the single-segment case: a
                        // non-numeric id gives 400.
                        nId = getPathParamLong(0);
                    } catch (final NumberFormatException e)
                    {
                        final String msg = "Could not convert parameter to numeric during an identity provider get request.";
                        Logger.logExceptionWithMessage(e, "The value for '" + getPathParam(0) + "' is not numeric ("
                                + getPathParam(0) + "): " + e.getMessage());
                        throw new ServiceException(400, msg);
                    }
                    result = testProvider(nId, ctxt, con);
                }
                else
                {
                    // Any second segment other than "TestPermissions" is refused.
                    throw unknownParameter();
                }
            }
            else
            {
                throw unknownParameter();
            }
        }
        else
        {

            // Only the presence of "names" matters here, not its value.
            if (hasParameter("names"))
            {
                result = listProviderNames(ctxt, con);
            }
            else
                result = getIdentityProviders(ctxt, con);
        }
    }

    /**
     * Get the complete list of all IDP's
     */
    private final Map<String, Object> getIdentityProviders(RequestContext ctxt, Connection con)
            throws SQLException, SecSignerException, SecResultException
    {

        // Both the full list and the Graph-only list need the list permission, the same one that
        // listProviderNames checks.
        if (!permissionChecker.hasPermission(
                "welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderList",
                ctxt, con))
        {
            throw new RestException(
                    "User '" + permissionChecker.getUserName() + "' is not allowed to get list of identity providers.",
                    HttpURLConnection.HTTP_FORBIDDEN);
        }

        // Boolean.parseBoolean is true only for "true" in any letter case. A missing value or any
        // other value returns every provider.
        if (Boolean.parseBoolean(getFirstParamValue(new String[]{"onlyGraph"})))
        {
            // get all IDP's who have GraphAPI enabled
            final List<OidcIdentityProv> providers = new OidcIdentityProviderDao(
                    ctxt, this.getIdentityProvider())
                    .findAllByOrg(this.getSessionOrgId(), con);
            // Entries are keyed by the provider id as a string, for example "12", and each value
            // is the map built by toOidcMap.
            final Map<String, Object> result = new HashMap<>();
            for (final OidcIdentityProv provider : providers)
            {
                // Boolean.TRUE.equals treats a null Graph flag as disabled, so those providers are
                // left out.
                if (Boolean.TRUE.equals(provider.getUseGraphApi()))
                {
                    result.put(String.valueOf(provider.getId()), this.toOidcMap(provider));
                }
            }
            return result;
        }
        else
        {
            final List<OidcIdentityProv> providers = new OidcIdentityProviderDao(
                    ctxt, this.getIdentityProvider())
                    .findAllByOrg(this.getSessionOrgId(), con);
            final Map<String, Object> result = new HashMap<>();
            for (final OidcIdentityProv provider : providers)
            {
                result.put(String.valueOf(provider.getId()), this.toOidcMap(provider));
            }
            return result;
        }
    }

    /**
     * Returns an id-to-name map, such as "12" to the provider's name, for every provider of the
     * session organization. It is guarded by the same list permission as the full listing.
     */
    private final Map<String, Object> listProviderNames(RequestContext ctxt, Connection con)
            throws SQLException, SecSignerException, SecResultException
    {
        if (!permissionChecker.hasPermission(
                "welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderList",
                ctxt, con))
        {
            throw new RestException(
                    "User '" + permissionChecker.getUserName() + "' is not allowed to get the identity provider names",
                    HttpURLConnection.HTTP_FORBIDDEN);
        }

        final List<OidcIdentityProv> providers = new OidcIdentityProviderDao(
                ctxt, this.getIdentityProvider())
                .findAllByOrg(this.getSessionOrgId(), con);
        final Map<String, Object> result = new HashMap<>();
        for (final OidcIdentityProv provider : providers)
        {
            result.put(String.valueOf(provider.getId()), provider.getName());
        }
        return result;
    }

    /**
     * Test the token retrieval and, if enabled, the GraphAPI permissions of an IDP.
     */
    private final Map<String, Object> testProvider(Long nId, RequestContext ctxt, Connection con)
            throws SQLException, SecSignerException, SecResultException
    {

        // Permission check
        if (!permissionChecker.hasPermission(
                "welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider",
                ctxt, con))
        {
            // Testing needs the update permission even though it is reached through GET. The id in
            // the message is null when unsaved settings are tested.
            throw new RestException(
                    "User '" + permissionChecker.getUserName() + "' is not allowed to update the identity provider with id '"
                            + nId + "'",
                    HttpURLConnection.HTTP_FORBIDDEN);
        }

        // nId is null when the request came through the single-segment "TestPermissions" path.
        Logger.logTrace("Test OIDC Identity Provider with ID " + nId + ".");

        final OidcIdentityProviderDao dao = new OidcIdentityProviderDao(ctxt, this.getIdentityProvider());
        // Boolean.valueOf yields false for a missing or non-"true" value, so Graph tests run only
        // when explicitly asked for.
        final Boolean bGraphAPI = Boolean.valueOf(getFirstParamValue(new String[]{"graphAPI"}));

        OidcIdentityProv aIDP;

        // The presence of authorizationUrl decides the source of the settings. If it is present,
        // an unsaved provider is built from the request so an administrator can test a form before
        // saving it; if not, the stored provider is loaded by id.
        if (getFirstParamValue(new String[]{"authorizationUrl"}) != null)
        {
            aIDP = new OidcIdentityProv();
            aIDP.setName(getFirstParamValue(new String[]{"name"}));
            aIDP.setAuthorizationUrl(getFirstParamValue(new String[]{"authorizationUrl"}));
            aIDP.setTokenUrl(getFirstParamValue(new String[]{"tokenUrl"}));
            aIDP.setClientId(getFirstParamValue(new String[]{"clientId"}));
            aIDP.setClientSecret(getFirstParamValue(new String[]{"clientSecret"}));
            aIDP.setRedirectUri(getFirstParamValue(new String[]{"redirectUri"}));
            aIDP.setAuthPrompt(getFirstParamValue(new String[]{"authPrompt"}));
            // The scope defaults to ".default" and the identity claim to "upn", the same defaults
            // that createProvider and updateProvider apply.
            aIDP.setAuthScope(getFirstParamValue(new String[]{"authScope"}) == null ? ".default" : getFirstParamValue(new String[]{"authScope"}));
            aIDP.setClaimIdentity(getFirstParamValue(new String[]{"claimIdentity"}) == null ? "upn" : getFirstParamValue(new String[]{"claimIdentity"}));
            aIDP.setUrlAfterLogin(getFirstParamValue(new String[]{"urlafterlogin"}));
            // A missing onBoarding value becomes false.
            aIDP.setOnBoarding(Boolean.valueOf(getFirstParamValue(new String[]{"onBoarding"})));
            aIDP.setUseGraphApi(bGraphAPI);
        }
        else
        {
            // The lookup is limited to the session organization, so ids from another organization
            // do not resolve here.
            aIDP = dao.findByIdForOrg(nId, this.getSessionOrgId(), con);
        }

        final boolean useJdkUrl = ctxt.getSettings().isUseJdkUrlConnection();

        // Only the token URL, client id, client secret and scope of the provider feed the
        // client-credentials request. The authorization URL, redirect URI and prompt are not part
        // of this test.
        AccessTokenRequest request = new AccessTokenRequest(aIDP.getTokenUrl(), ctxt.getTlsSessionCache(), null,
                aIDP.getClientId(), aIDP.getClientSecret(), aIDP.getAuthScope(), null, useJdkUrl);

        try
        {
            // A null token and a thrown exception both give the same message under "token", and
            // only the log tells them apart.
            String token = request.requestClientCredentialsToken();
            if (token != null)
            {
                // The entries go into the inherited result map rather than a new one, and that
                // same map is returned to doGet.
                result.put("token", "Success");
            }
            else
            {
                result.put("token", "Problem retrieving Token, Check Log for more information.");
            }
        } catch (Exception e)
        {
            Logger.logError("Failed to receive token while testing the identity provider '" + aIDP.getName() + "' with the id '"
                    + aIDP.getId() + "'.");
            Logger.logException(e);
            result.put("token", "Problem retrieving Token, Check Log for more information.");
        }

        // Graph permission tests run only when the provider, whether built or loaded, has the
        // Graph flag set to true.
        if (Boolean.TRUE.equals(aIDP.getUseGraphApi()))
        {
            // The tester gets the same token URL and client credentials as the token test above,
            // and the same URL-connection setting.
            GraphPermissionTests tests = new GraphPermissionTests(aIDP.getTokenUrl(), ctxt.getTlsSessionCache(),
                    aIDP.getClientId(), aIDP.getClientSecret(), ctxt.getSettings().isUseJdkUrlConnection());

            try
            {
                // The token is refreshed before the Purview library is loaded. A failure in either
                // step is only logged, and whatever results were collected are still reported
                // below.
                tests.refreshAccessToken();
                tests.loadPurviewLibrary();
            } catch (Exception e)
            {
                Logger.logError(e.getMessage());
            }

            // Each tested permission is reported under its own key. A status of 200 becomes
            // "Success" and any other status becomes the failure text.
            tests.getPermissionResults().forEach((k, v) -> {
                if (v == 200)
                {
                    result.put(k, "Success");
                }
                else
                {
                    result.put(k, "Test failed. Check Log for details or deactivate GraphAPI");
                }
            });
        }

        return result;
    }

    /**
     * Get the details of a single IDP.
     */
    protected Map<String, Object> getProvider(Long nId, RequestContext ctxt, Connection con)
            throws SQLException, SecSignerException, SecResultException
    {

        // Reading one provider needs the details permission, which is separate from the list
        // permission.
        if (!permissionChecker.hasPermission(
                "welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderDetails", ctxt,
                con))
        {
            throw new RestException(
                    "User '" + permissionChecker.getUserName() + "' is not allowed to get the identity provider with id '"
                            + nId + "'",
                    HttpURLConnection.HTTP_FORBIDDEN);
        }

        // A ServiceException raised in this block is answered as not-found for the requested id.
        try
        {
            final OidcIdentityProviderDao dao = new OidcIdentityProviderDao(ctxt, this.getIdentityProvider());
            final OidcIdentityProv aIDP = dao.findByIdForOrg(nId, this.getSessionOrgId(), con);
            if (aIDP != null)
            {
                // This local map shadows the result field. doGet assigns the returned map to the
                // field.
                final Map<String, Object> result = toOidcMap(aIDP);

                final OidcAutoGroupDao daoAutoGroup = new OidcAutoGroupDao(ctxt, this.getIdentityProvider());

                try
                {
                    // autoGroups is replaced on each lookup so that groups from an earlier request
                    // do not remain.
                    autoGroups = new HashMap<>();
                    // Collects the auto group names joined by commas. For example, groups named
                    // Sales and HR give "Sales,HR", because the first name is appended without a
                    // comma and each later name with one.
                    StringBuilder newAutoGroups = new StringBuilder();
                    final List<OidcAutoGroup> groupIds = daoAutoGroup.findAutoGroups(nId, this.getSessionOrgId(), con);
                    if (!groupIds.isEmpty())
                    {
                        GenericUserGroupRepository groupRepository = new GenericUserGroupRepository(ctxt,
                                this.getIdentityProvider());
                        for (final OidcAutoGroup group : groupIds)
                        {
                            // Each auto group row points at a generic group id. The display name
                            // comes from the group that id references, while the key is that
                            // generic group's reference id.
                            final Long idValue = group.getGenericUserGroupId();
                            final String name = groupRepository.getReferencedGroupName(idValue, con);
                            final GenericUserGroup genericGroup = groupRepository.getById(idValue, con);
                            autoGroups.put(String.valueOf(genericGroup.getReferenceId()), name);
                            if (newAutoGroups.length() == 0)
                            {
                                newAutoGroups.append(name);
                            }
                            else
                            {
                                newAutoGroups.append("," + name);
                            }
                        }
                    }

                    // Both keys are added only after the loop has finished.
                    result.put("autogroup", autoGroups);
                    // The StringBuilder itself is stored, not a String copy.
                    result.put("autogroupString", newAutoGroups);
                } catch (Exception e1)
                {
                    Logger.logError("Error updating auto groups for OIDC IdP " + nId);
                    Logger.logException(e1);
                }
                return result;
            }
            else
            {
                // An id that does not exist in the session organization is reported as not found.
                throw notFound("OidcIdentityProv", nId);
            }
        }
        catch (ServiceException e)
        {
            throw notFound("OidcIdentityProv", nId);
        }
    }

    /**
     * Routes POST. With REST defaults, exactly one numeric segment updates that provider and any
     * other count is rejected. Without REST defaults, a new provider is created from the request
     * parameters.
     */
    @Override
    protected void doPost(RequestContext ctxt, Connection con)
            throws SQLException, SecSignerException, SecResultException
    {

        // foundGroups must be filled before create or update, because syncExternalGroups iterates
        // over it.
        List<String> foundDefaultGroups = this.getGroupNames(ctxt, con);
        this.foundGroups = foundDefaultGroups;

        if (isUsingRestDefaults())
        {
            if (getPathParamCount() == 1)
            {
                Long nId;
                try
                {
                    // As with GET, a non-numeric id is logged and answered with 400.
                    nId = getPathParamLong(0);
                } catch (final NumberFormatException e)
                {
                    final String msg = "Could not convert parameter to numeric during an identity provider post request.";
                    Logger.logExceptionWithMessage(e, "The value for '" + getPathParam(0) + "' is not numeric ("
                            + getPathParam(0) + "): " + e.getMessage());
                    throw new ServiceException(400, msg);
                }
                result = updateProvider(nId, ctxt, con);
            }
            else
            {
                throw wrongParameterCount();
            }
        }
        else
        {
            result = createProvider(ctxt, con);
        }
    }

    /**
     * Create new IDP.
     */
    private final Map<String, Object> createProvider(RequestContext ctxt, Connection con)
            throws SQLException, SecSignerException, SecResultException
    {

        // Creation needs its own permission, which is checked before any parameter is read.
        if (!permissionChecker.hasPermission(
                "welroren.secsignid.rest.v1.OidcIdentityProvider.createOidcIdentityProvider",
                ctxt, con))
        {
            throw new RestException(
                    "User '" + permissionChecker.getUserName() + "' is not allowed to create a identity provider.",
                    HttpURLConnection.HTTP_FORBIDDEN);
        }

        OidcIdentityProv aIDP;

        // The after-login URL goes through checkUrlAfterLogin only when it is non-empty, and the
        // returned value replaces the raw parameter.
        String sUrlAfterLogin = getFirstParamValue(new String[]{"urlafterlogin"});
        if (!StringUtil.isNullOrEmpty(sUrlAfterLogin))
        {
            sUrlAfterLogin = checkUrlAfterLogin(sUrlAfterLogin);
        }

        final OidcIdentityProviderDao dao = new OidcIdentityProviderDao(ctxt, this.getIdentityProvider());
        final Boolean bGraphAPI = Boolean.valueOf(getFirstParamValue(new String[]{"graphAPI"}));
        try
        {
            // Every field comes from the request, with ".default" for a missing scope and "upn"
            // for a missing claim. A missing "active" or "onBoarding" becomes false. Any failure
            // is logged and returned as HTTP 500.
            aIDP = dao.createIdentityProvider(getFirstParamValue(new String[]{"name"}), getFirstParamValue(new String[]{"authorizationUrl"}),
                    getFirstParamValue(new String[]{"tokenUrl"}), getFirstParamValue(new String[]{"clientId"}),
                    getFirstParamValue(new String[]{"clientSecret"}),
                    getFirstParamValue(new String[]{"redirectUri"}), getFirstParamValue(new String[]{"authPrompt"}),
                    getFirstParamValue(new String[]{"authScope"}) == null ? ".default" : getFirstParamValue(new String[]{"authScope"}),
                    getFirstParamValue(new String[]{"claimIdentity"}) == null ? "upn" : getFirstParamValue(new String[]{"claimIdentity"}),
                    getFirstParamValue(new String[]{"extUserGroup"}),
                    sUrlAfterLogin, bGraphAPI,
                    Boolean.valueOf(getFirstParamValue(new String[]{"active"})), Boolean.valueOf(getFirstParamValue(new String[]{"onBoarding"})),
                    this.getSessionOrgId(), con);
        } catch (Exception ex)
        {
            Logger.logException(ex);
            throw new RestException("OIDC identity provider could not be created by user '"
                    + permissionChecker.getUserName() + "' " + ex.getMessage(),
                    HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
        // External group mapping and auto groups are handled only after the provider exists,
        // because both need its generated id.
        try
        {
            // The new provider is passed in so that the external groups created for it carry its
            // id.
            this.syncExternalGroups(ctxt, con, aIDP);

            GenericUserGroupRepository groupRepository = new GenericUserGroupRepository(ctxt,
                    this.getIdentityProvider());

            // create and save auto group
            String[] groupIds = getParameterValues("autoGroupOIDC");
            // A request without any autoGroupOIDC value saves an empty auto group list.
            if (groupIds == null)
            {
                // An empty array leads to an empty auto group list being saved.
                groupIds = new String[]{};
            }
            // This array is filled in parallel: the index of each request value is the index of
            // its resolved id.
            final Long[] autoGroupIds = new Long[groupIds.length];

            for (int i = 0; i < groupIds.length; i++)
            {
                // Each front-end value is a reference id that findGroup resolves, with type 1, to
                // the generic group's own id. A non-numeric value throws NumberFormatException,
                // which the BoException handler below does not catch.
                Long idValueFE = Long.valueOf(groupIds[i]);
                GenericUserGroup genericGroup = groupRepository.findGroup(Long.valueOf(1L),
                        idValueFE, this.getSessionOrgId(), con);
                autoGroupIds[i] = genericGroup.getId();
            }
            OidcAutoGroupDao daoAutoGroup = new OidcAutoGroupDao(ctxt, this.getIdentityProvider());
            // The resolved ids are saved as the auto groups of the new provider in the session
            // organization.
            daoAutoGroup.saveAutoGroups(autoGroupIds, aIDP.getId(), this.getSessionOrgId(), con);

        } catch (BoException e)
        {
            // A BoException is only logged. The provider stays created and its map is still
            // returned.
            Logger.logExceptionWithMessage(e, "BoException on update external Group mappings");
        }
        return toOidcMap(aIDP);
    }

    /**
     * Update existing IDP.
     */

    private final Map<String, Object> updateProvider(Long nId, RequestContext ctxt, Connection con)
            throws SQLException, SecSignerException, SecResultException
    {

        // Both kinds of update, the status change and the full edit, need the update permission.
        if (!permissionChecker.hasPermission(
                "welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider",
                ctxt, con))
        {
            throw new RestException(
                    "User '" + permissionChecker.getUserName() + "' is not allowed to update the identity provider with id '"
                            + nId + "'",
                    HttpURLConnection.HTTP_FORBIDDEN);
        }

        OidcIdentityProv aIDP;
        boolean bIsactive;
        final OidcIdentityProviderDao dao = new OidcIdentityProviderDao(ctxt, this.getIdentityProvider());

        // A request with "active", or with update=status, changes only the active flag. Any other
        // request is a full edit.
        if (getFirstParamValue(new String[]{"active"}) != null || "status".equals(getFirstParamValue(new String[]{"update"})))
        {
            if (getFirstParamValue(new String[]{"active"}) != null)
            {
                // An explicit "active" value wins over "status", and anything but "true" means
                // inactive.
                bIsactive = Boolean.valueOf(getFirstParamValue(new String[]{"active"}));
            }
            else
            {
                // The status parameter is active only when it equals "1". For example, "0" or
                // "yes" both make the provider inactive.
                bIsactive = getFirstParamValue(new String[]{"status"}).equals("1") ? true : false;
            }

            try
            {
                // Only the active state changes. Other fields, external groups and auto groups are
                // left as they are, and a failure is returned as HTTP 500.
                aIDP = dao.updateActiveState(bIsactive, nId, this.getSessionOrgId(), con);
            } catch (Exception ex)
            {
                Logger.logException(ex);
                throw new RestException("State of OIDC Identity provider could not be updated by user '"
                        + permissionChecker.getUserName() + "' " + ex.getMessage(),
                        HttpURLConnection.HTTP_INTERNAL_ERROR);
            }

            return toOidcMap(aIDP);
        }
        else
        {
            String sUrlAfterLogin = getFirstParamValue(new String[]{"urlafterlogin"});
            if (!StringUtil.isNullOrEmpty(sUrlAfterLogin))
            {
                // As in createProvider, a non-empty after-login URL is replaced by the value that
                // checkUrlAfterLogin returns.
                sUrlAfterLogin = checkUrlAfterLogin(sUrlAfterLogin);
            }

            // The stored provider is loaded so that the external groups can be synced against its
            // id. The sync runs before the row update, and its errors leave the method directly
            // rather than through the 500 handler below.
            OidcIdentityProv idpBeforeChange = dao.findByIdForOrg(nId, this.getSessionOrgId(), con);
            this.syncExternalGroups(ctxt, con, idpBeforeChange);
            final Boolean bGraphAPI = Boolean.valueOf(getFirstParamValue(new String[]{"graphAPI"}));

            try
            {
                // The full update takes no active flag, so a provider keeps its active state
                // through an edit.
                dao.updateIdentityProvider(getFirstParamValue(new String[]{"name"}), getFirstParamValue(new String[]{"authorizationUrl"}),
                        getFirstParamValue(new String[]{"tokenUrl"}), getFirstParamValue(new String[]{"clientId"}),
                        getFirstParamValue(new String[]{"clientSecret"}),
                        getFirstParamValue(new String[]{"redirectUri"}),
                        getFirstParamValue(new String[]{"authPrompt"}), getFirstParamValue(new String[]{"authScope"}) == null ? ".default" : getFirstParamValue(
                        new String[]{"authScope"}),
                        getFirstParamValue(new String[]{"claimIdentity"}) == null ? "upn" : getFirstParamValue(new String[]{"claimIdentity"}),
                        getFirstParamValue(new String[]{"extUserGroup"}), sUrlAfterLogin,
                        bGraphAPI, Boolean.valueOf(getFirstParamValue(new String[]{"onBoarding"})), nId, this.getSessionOrgId(), con);

                GenericUserGroupRepository groupRepository = new GenericUserGroupRepository(ctxt,
                        this.getIdentityProvider());
                // When autoGroupBox is "true", the auto groups are replaced by the listed ones.
                // Any other value, or none, clears them.
                if (Boolean.parseBoolean(getFirstParamValue(new String[]{"autoGroupBox"})))
                {
                    String[] groupIds = getParameterValues("autoGroupOIDC");
                    final Long[] autoGroupIds = new Long[groupIds.length];

                    for (int i = 0; i < groupIds.length; i++)
                    {
                        // As in createProvider, each front-end reference id is resolved to the
                        // generic group's own id with type 1.
                        Long idValueFE = Long.valueOf(groupIds[i]);
                        GenericUserGroup genericGroup = groupRepository.findGroup(Long.valueOf(1L),
                                idValueFE, this.getSessionOrgId(), con);
                        autoGroupIds[i] = genericGroup.getId();
                    }
                    OidcAutoGroupDao daoAutoGroup = new OidcAutoGroupDao(ctxt, this.getIdentityProvider());
                    daoAutoGroup.saveAutoGroups(autoGroupIds, nId, this.getSessionOrgId(), con);
                }
                // checkbox is not checked
                else
                {
                    // Saving an empty array removes all auto groups of this provider.
                    final Long[] autoGroupIdsEmpty = new Long[0];
                    OidcAutoGroupDao daoAutoGroup = new OidcAutoGroupDao(ctxt, this.getIdentityProvider());
                    daoAutoGroup.saveAutoGroups(autoGroupIdsEmpty, nId, this.getSessionOrgId(), con);
                }
                // The reply is reloaded through getProvider, which checks the details permission
                // again and refreshes autoGroups for the HTML view.
                return getProvider(nId, ctxt, con);
            } catch (Exception ex)
            {
                // Any failure, including one raised by getProvider, is logged and returned as HTTP
                // 500.
                Logger.logException(ex);
                throw new RestException("OIDC Identity provider could not be updated by user '"
                        + permissionChecker.getUserName() + "' " + ex.getMessage(),
                        HttpURLConnection.HTTP_INTERNAL_ERROR);
            }
        }
    }

    /**
     * Adds or removes the external group mappings of the found default groups according to the
     * request.
     */
    private final void syncExternalGroups(RequestContext ctxt, Connection con, OidcIdentityProv idp)
            throws SQLException, SecSignerException, SecResultException
    {

        // For each group name in foundGroups, the external group names sent in the request
        // parameter of that same name are compared with the group's current mappings of external
        // group type 2. Mappings that are no longer listed are deleted, and listed names that are
        // not yet mapped are created and mapped.
        ExtUserGroupService extUserGroupService = new ExtUserGroupService(ctxt, this.getIdentityProvider());
        UserGroupDao userGroupDao = new UserGroupDao(ctxt, this.getIdentityProvider());
        UserGroupExtGroupMapDao groupExtGroupMapDao = new UserGroupExtGroupMapDao(ctxt,
                this.getIdentityProvider());
        GenericUserGroupRepository genericUserGroupsDao = new GenericUserGroupRepository(
                ctxt, this.getIdentityProvider());

        // If externalGroupBox is not "true", every group is treated as having no external names,
        // which removes all of its type-2 mappings.
        Boolean bExtGroupsActivated = Boolean.valueOf(getFirstParamValue(new String[]{"externalGroupBox"}));
        Logger.logTrace("External groups activated is '" + bExtGroupsActivated + "'");

        String[] groupExtNameArray;
        String foundDefaultGroup;

        try
        {
            // foundGroups must already be set by doGet or doPost, because the loop reads it
            // directly.
            for (int i = 0; i < this.foundGroups.size(); i++)
            {

                foundDefaultGroup = this.foundGroups.get(i);

                Logger.logTrace("Get external groups for '" + foundDefaultGroup + "'");
                groupExtNameArray = new String[]{};
                if (bExtGroupsActivated)
                {
                    // The request parameter is named after the local group itself, and its values
                    // are the external group names for that group.
                    groupExtNameArray = getParameterValues(foundDefaultGroup);

                    if (groupExtNameArray != null)
                    {
                        Logger.logTrace("External groups for '" + foundDefaultGroup + "' is "
                                + Arrays.toString(groupExtNameArray));

                        // A single empty entry counts as no external groups
                        if ((groupExtNameArray.length == 1) && groupExtNameArray[0].isEmpty())
                        {
                            groupExtNameArray = new String[]{};
                        }
                    }
                    else
                    {
                        // A missing parameter also means no external groups for this group.
                        groupExtNameArray = new String[]{};
                    }
                }

                // A name with no matching user group in the session organization is skipped
                // entirely.
                final UserGroup foundUserGroup = userGroupDao.findByNameAndOrg(foundDefaultGroup,
                        this.getSessionOrgId(), con);

                if (foundUserGroup != null)
                {

                    final Long groupIdFromDb = foundUserGroup.getId();

                    Logger.logTrace("ID for group '" + foundDefaultGroup + "' is " + groupIdFromDb);

                    // Check if external group was deleted
                    boolean extGroupFound;
                    // For example, if the group is mapped to A and B and the request lists B and
                    // C, then A is unmapped and its generic group deleted, B is kept, and C is
                    // created and mapped.
                    final List<UsrGrpExtGrpMap> rows = groupExtGroupMapDao.findByUserGroupId(groupIdFromDb,
                            con);
                    if (!rows.isEmpty())
                    {
                        for (final UsrGrpExtGrpMap row : rows)
                        {
                            Long extUserGroupId = row.getExtUserGroupId();
                            ExtUserGroup externalGroup = extUserGroupService.loadExtUserGroup(extUserGroupId, false,
                                    con);
                            // Only external groups of type 2, the type this method creates, are
                            // considered for deletion. Mappings of other types are left alone.
                            if (externalGroup.getExtUserGroupTypeId().equals(2L))
                            {
                                final String sName = externalGroup.getName();
                                extGroupFound = false;
                                for (String groupExtName : groupExtNameArray)
                                {
                                    if (groupExtName.equals(sName))
                                    {
                                        extGroupFound = true;
                                        break;
                                    }
                                }

                                // External group was deleted
                                if (extGroupFound == false)
                                {
                                    // The permission is checked only when a deletion is actually
                                    // needed, so a request that removes nothing does not require
                                    // it here.
                                    if (!permissionChecker.hasPermission(
                                            "welroren.secsignid.rest.v1.ExtUserGroup.createExtUserGroup",
                                            ctxt, con))
                                    {
                                        throw new RestException("User '" + permissionChecker.getUserName()
                                                + "' is not allowed to create an external user group.",
                                                HttpURLConnection.HTTP_FORBIDDEN);
                                    }

                                    // The mapping row is deleted before the generic external
                                    // group.
                                    groupExtGroupMapDao.deleteMapping(extUserGroupId, groupIdFromDb,
                                            con);

                                    genericUserGroupsDao.deleteExternalGroup(extUserGroupId, groupIdFromDb,
                                            con);
                                }
                            }
                        }
                    }

                    // Create and map external group
                    for (String groupExtName : groupExtNameArray)
                    {

                        // The create permission is checked once for each listed name, whether or
                        // not that name is already mapped.
                        if (!permissionChecker.hasPermission(
                                "welroren.secsignid.rest.v1.ExtUserGroup.createExtUserGroup", ctxt,
                                con))
                        {
                            throw new RestException("User '" + permissionChecker.getUserName()
                                    + "' is not allowed to create an external user group.",
                                    HttpURLConnection.HTTP_FORBIDDEN);
                        }

                        Logger.logTrace("Get or create external group '" + groupExtName + "'");

                        // The external group is looked up by type 2, the provider id and the name,
                        // and created if absent. A generic group wrapping it is then found or
                        // created.
                        final ExtUserGroup eug = extUserGroupService.getOrCreateExtUserGroup(Long.valueOf(2L),
                                idp.getId(), groupExtName, this.getSessionOrgId(), con);
                        genericUserGroupsDao.findOrCreateGroup(Long.valueOf(2L), eug.getId(),
                                eug.getName(), this.getSessionOrgId(), con);

                        // The user group is looked up again by name. It has the same organization
                        // scope as the lookup at the top of the loop.
                        final Long groupId = userGroupDao
                                .findByNameAndOrg(foundDefaultGroup, this.getSessionOrgId(), con)
                                .getId();
                        Logger.logTrace("GroupID to save is '" + groupId + "'");
                        final List<UsrGrpExtGrpMap> mapping = groupExtGroupMapDao
                                .findByExtUserGroupId(eug.getId(), con);
                        // An existing mapping from this external group to the same user group
                        // prevents a duplicate row.
                        boolean mappingFound = false;
                        for (final UsrGrpExtGrpMap map : mapping)
                        {
                            if (map.getUserGroupId().equals(groupId))
                            {
                                mappingFound = true;
                                break;
                            }
                        }
                        if (!mappingFound)
                        {
                            // The directory service is reset only when a new mapping is actually
                            // created, so a request that changes nothing does not trigger a
                            // rebuild.
                            groupExtGroupMapDao.createMapping(groupId, eug.getId(), con);
                            Logger.logTrace("Rebuild group hierarchy after adding '" + eug.getId() + "' -> '" + groupId
                                    + "'");
                            ctxt.getDirectoryService().reset(this.getSessionOrgId());
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            // Every exception is wrapped as HTTP 400, including the permission RestExceptions
            // thrown above.
            Logger.logException(e);
            throw new RestException("Error creating external user group mappings: " + e.getMessage(),
                    HttpURLConnection.HTTP_BAD_REQUEST, e);
        }
    }

    /**
     * Delete the IDP for the given ID.
     */
    @Override
    protected void doDelete(RequestContext ctxt, Connection con)
            throws SQLException, SecSignerException, SecResultException
    {

        // Deletion is accepted only with REST defaults and exactly one path segment. That segment
        // can hold several ids, which getUrlParamAsLongArray parses.
        if (isUsingRestDefaults())
        {
            if (getPathParamCount() == 1)
            {
                final OidcIdentityProviderDao dao = new OidcIdentityProviderDao(ctxt, this.getIdentityProvider());
                Long[] nIds;
                try
                {
                    // A list containing any non-numeric entry is rejected as a whole with 400.
                    nIds = getUrlParamAsLongArray(0);
                } catch (final NumberFormatException e)
                {
                    final String msg = "Could not convert parameter to numeric during an identity provider delete request.";
                    Logger.logExceptionWithMessage(e, "The value for '" + getPathParam(0) + "' is not numeric ("
                            + getPathParam(0) + "): " + e.getMessage());
                    throw new ServiceException(400, msg);
                }
                // The client is allowed to specify multiple IDs to delete
                if (nIds != null)
                {
                    for (final Long nId : nIds)
                    {
                        // Ids that do not exist in the session organization are skipped silently,
                        // so deleting an unknown id succeeds without effect.
                        final OidcIdentityProv tmp = dao.findByIdForOrg(nId, this.getSessionOrgId(), con);
                        if (tmp != null)
                        {
                            this.deleteOidcIdentityProvider(nId, ctxt, con);
                        }
                    }
                }
            }
            else
            {
                throw wrongParameterCount();
            }
        }
        else
        {
            throw wrongParameterCount();
        }
    }

    /**
     * HTML is built only for single-segment requests, which includes "TestPermissions"; other
     * requests return null.
     */
    @Override
    public StringBuilder createHtml()
    {
        if (getPathParamCount() == 1)
        {
            return buildConfigHtml();
        }
        return null;
    }

    /**
     * Joins the details, create/update dialog and test templates, then fills their placeholders
     * from the result map and the group fields.
     */
    private final StringBuilder buildConfigHtml()
    {
        final StringBuilder html = getPatternText("pattern/pattern_oidc_identityprov_details.html");
        html.append(getPatternText("pattern/pattern_oidc_identityprov_dialog_create_update.html"));
        html.append(getPatternText("pattern/pattern_oidc_identityprov_test.html"));
        // The replacement map is built from the inherited result, normally the detail map that
        // getProvider produced.
        final Map<String, String> idpMap = toReplacementMap(result);
        /*
         * The create and update dialog of the maintenance GUI can be reused here with the flag isUpdate
         * that is set to true
         */
        idpMap.put("%isUpdate%", String.valueOf(true));
        // A trailing slash is removed from the base URL before the login path is appended, so the
        // result has exactly one slash between the two parts.
        String oidcLoginUrl = StringUtil.removeTrailing(this.getServerBaseUrl(), "/");
        oidcLoginUrl += "/OpenIDIdentityBrokerLogin/";
        idpMap.put("%oidcBaseURL%", oidcLoginUrl);
        // The auto groups are embedded as JSON for the page script.
        idpMap.put("%autogroup%", Json.toJson(autoGroups, false, false));
        // List.toString wraps items in brackets, and the substring removes them. For example, "[A,
        // B]" becomes "A, B", and an empty list gives "".
        idpMap.put("%signatureDefaultGroups%",
                defaultSignatureGroups.toString().substring(1, defaultSignatureGroups.toString().length() - 1));
        idpMap.put("%localSignatureDefaultGroups%",
                localSignatureGroups.toString().substring(1, localSignatureGroups.toString().length() - 1));
        idpMap.put("%remoteSignatureDefaultGroups%",
                remoteSignatureGroups.toString().substring(1, remoteSignatureGroups.toString().length() - 1));
        idpMap.put("%foundDefaultGroups%",
                foundGroups.toString().substring(1, foundGroups.toString().length() - 1));
        // The placeholders are replaced with escaped values in the assembled template text.
        StringUtil.replaceKeysEscaped(html, idpMap);
        return html;
    }

}
