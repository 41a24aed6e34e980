/*
 * Reads and writes OIDC identity provider records for an organization. Queries and updates are
 * built from template objects whose set fields become conditions, then passed to the inherited
 * findByExample, getById, save, update and delete. The list lookups reject a null org ID before
 * querying. findByIdForOrg fetches by ID and then refuses a record owned by another org. Updates
 * pair one template that selects the row by ID and org with one that holds the new values, plus a
 * list naming the attributes whose arguments were null. findGlobalLoginProvider reads the org's
 * global login settings and resolves the provider ID stored there.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GlobLoginSetting;
import welroren.mobile.bo.OidcIdentityProv;

public class OidcIdentityProviderDao extends BaseDao<OidcIdentityProv> {

    @Override
    protected OidcIdentityProv createBo() {
        return new OidcIdentityProv();
    }

    public OidcIdentityProviderDao(RequestContext ctx, DaoConfig thread) {
        super(ctx, thread);
    }

    /**
     * Returns null when no row has the ID, but throws when a row exists under a different org, so
     * one org never receives another org's record. The thrown message reads like a not-found
     * error. The found record must carry a non-null org ID, because equals is called on it.
     */
    public OidcIdentityProv findByIdForOrg(Long identityProviderId, Long orgId, Connection connection) throws SecSignerException, SQLException {
        OidcIdentityProv provider = getById(identityProviderId, connection);
        Logger.logTrace("Get " + provider + " from OIDC identity provider table with id '" + identityProviderId + "'");

        if (provider == null) {
            Logger.logTrace("No OIDC identity providers with id '" + identityProviderId + "' found");
            return null;
        }
        // Compares boxed Longs with equals, so a null orgId argument never matches and always
        // leads to the exception.
        if (!provider.getOrgId().equals(orgId)) {
            throw new SecSignerException(
                "Could not find a OIDC identity provider with id '" + identityProviderId + "'.");
        }
        return provider;
    }

    /**
     * Tries to find a OIDC identity provider in the database with a given name, client ID, and active state.
     * Parameters can be <code>null</code>, parameters which are <code>null</code> are not queried.
     * <br><br>
     * If an OIDC identity provider with the given parameters is found, all parameters that match the <code>null</code>
     * parameters are returned. Otherwise an empty list is returned.
     *
     * @param name         the name of the OIDC identity provider
     * @param clientId     the client ID of the OIDC identity provider
     * @param active       if the OIDC identity provider is set to active
     * @param orgId        the org id associated with org the OIDC provider is associated with
     * @param connncection the database connection to use
     * @return list of matching OIDC identity provider
     * @throws SecSignerException in case of a database error
     */
    public List<OidcIdentityProv> searchProviders(String name, String clientId, Boolean active, Long orgId, Connection connncection) throws SecSignerException {
        List<OidcIdentityProv> identityProviders = null;

        // The org ID is the one mandatory criterion, so a search never spans organizations.
        if (orgId == null) {
            throw new SecSignerException(
                "Cannot get list of OIDC identity provider for search criteria. Org ID is null.");
        }

        // Null criteria appear literally in this log text, e.g. a null name is written as
        // name='null'.
        String providerPropertiesStr =
            "name='" + name + "', orgId='" + orgId + "', clientId='" + clientId + "', active=" + active;
        Logger.logTrace("Get OIDC identity providers from database with " + providerPropertiesStr + ".");

        // Each criterion is copied onto the template even when null; per the method contract, null
        // fields are not used as conditions, while the org ID is always set.
        OidcIdentityProv provider = new OidcIdentityProv();
        provider.setName(name);
        provider.setClientId(clientId);
        provider.setActive(active);
        provider.setOrgId(orgId);

        try {
            identityProviders = findByExample(provider, connncection);
        } catch (SQLException e) {
            Logger.logException(e);
            throw new SecSignerException(
                "Could not query the OIDC identity provider with " + providerPropertiesStr + " from the database: "
                    + e.getMessage());
        }

        // Returns the shared immutable empty list instead of the result of findByExample, so
        // callers must not add to the result when nothing matched.
        if (identityProviders.isEmpty()) {
            Logger.logTrace("No OIDC identity providers with search criteria " + providerPropertiesStr + " found.");
            return Collections.emptyList();
        }

        return identityProviders;
    }

    /**
     * Passes TRUE so that only active providers of the org are returned.
     */
    public List<OidcIdentityProv> findActiveByOrg(Long orgId, Connection connection) throws SecSignerException, SQLException {
        return findByOrgAndActive(Boolean.TRUE, orgId, connection);
    }

    @NotNull
    public List<OidcIdentityProv> findAllByOrg(Long orgId, Connection connection) throws SecSignerException, SQLException {
        // A null active flag leaves the flag off the template, so both active and inactive
        // providers come back.
        return findByOrgAndActive(null, orgId, connection);
    }

    @NotNull
    public List<OidcIdentityProv> findByOrgAndActive(Boolean active, Long orgId, Connection connection) throws SecSignerException, SQLException {
        // Without this check the template would have no org condition and could match providers of
        // every org.
        if (orgId == null) {
            throw new SecSignerException(
                "Cannot get list of OIDC identity provider. Org ID is null.");
        }

        Logger.logTrace("Get OIDC identity providers from database with orgId='" +
            orgId + "', active=" + active + ".");

        OidcIdentityProv provider = new OidcIdentityProv();
        provider.setOrgId(orgId);
        // The flag is set only when given; a null argument therefore does not filter on the active
        // state.
        if (active != null) {
            provider.setActive(active);
        }
        return findByExample(provider, connection);
    }

    /**
     * Copies every argument into a new record and inserts it with save; the urlAfterLogin argument
     * fills the field of the same name. A SQLException is logged and wrapped in
     * SecSignerException, while BoException and LengthLimitException from save propagate
     * unchanged. Returns the same object that was passed to save.
     */
    public OidcIdentityProv createIdentityProvider(String name, String authorizationUrl,
                                                   String tokenUrl, String clientId,
                                                   String clientSecret, String redirectUri,
                                                   String authPrompt, String authScope,
                                                   String claimIdentity, String extUserGroup, String urlAfterLogin,
                                                   Boolean useGraphApi, Boolean active, Boolean onBoarding, Long orgId, Connection connection)
        throws BoException, SecSignerException, LengthLimitException {
        OidcIdentityProv oidcIdentityProvider = new OidcIdentityProv();
        oidcIdentityProvider.setOrgId(orgId);
        oidcIdentityProvider.setName(name);
        oidcIdentityProvider.setAuthorizationUrl(authorizationUrl);
        oidcIdentityProvider.setTokenUrl(tokenUrl);
        oidcIdentityProvider.setClientId(clientId);
        oidcIdentityProvider.setClientSecret(clientSecret);
        oidcIdentityProvider.setActive(active);
        oidcIdentityProvider.setRedirectUri(redirectUri);
        oidcIdentityProvider.setAuthScope(authScope);
        oidcIdentityProvider.setAuthPrompt(authPrompt);
        oidcIdentityProvider.setClaimIdentity(claimIdentity);
        oidcIdentityProvider.setUseGraphApi(useGraphApi);
        oidcIdentityProvider.setExtUserGroup(extUserGroup);
        oidcIdentityProvider.setUrlAfterLogin(urlAfterLogin);
        oidcIdentityProvider.setOnBoarding(onBoarding);

        try {
            save(oidcIdentityProvider, connection);
            return oidcIdentityProvider;
        } catch (SQLException e) {
            Logger.logException(e);
            throw new SecSignerException("Could not create the OIDC identity provider " + e
                .getMessage());
        }
    }

    public OidcIdentityProv updateIdentityProvider(String name, String authorizationUrl,
                                                   String tokenUrl, String clientId,
                                                   String clientSecret, String redirectUri,
                                                   String authPrompt, String authScope,
                                                   String claimIdentity, String extUserGroup, String loginUri,
                                                   Boolean useGraphApi, Boolean onBoarding, Long identityProviderId, Long orgId,
                                                   Connection connection) throws BoException, SecSignerException, LengthLimitException, SQLException {
        // Both IDs are required, because together they select the row to change.
        if (identityProviderId == null) {
            throw new SecSignerException(
                "Cannot update OIDC Identity Provider. OIDCIdentityProviderId is null.");
        }
        if (orgId == null) {
            throw new SecSignerException(
                "Cannot update SAML Identity Provider. OrgID is null.");
        }

        // Gathers the attribute names of the arguments that are null, always in the order of the
        // checks below. Example: if only tokenUrl and onBoarding are null, the list becomes
        // tokenUrl, onBoarding. If every argument is null, all thirteen names are collected.
        List<String> selectedAttributes = new ArrayList<>();

        if (name == null) {
            selectedAttributes.add("name");
        }

        if (authorizationUrl == null) {
            selectedAttributes.add("authorizationUrl");
        }

        if (tokenUrl == null) {
            selectedAttributes.add("tokenUrl");
        }

        if (clientId == null) {
            selectedAttributes.add("clientId");
        }

        if (clientSecret == null) {
            selectedAttributes.add("clientSecret");
        }

        if (redirectUri == null) {
            selectedAttributes.add("redirectUri");
        }

        if (authPrompt == null) {
            selectedAttributes.add("authPrompt");
        }


        if (authScope == null) {
            selectedAttributes.add("authScope");
        }

        if (claimIdentity == null) {
            selectedAttributes.add("claimIdentity");
        }

        if (useGraphApi == null) {
            selectedAttributes.add("useGraphApi");
        }

        if (onBoarding == null) {
            selectedAttributes.add("onBoarding");
        }

        if (extUserGroup == null) {
            selectedAttributes.add("extUserGroup");
        }

        // The loginUri argument is stored in urlAfterLogin, so the attribute name recorded here is
        // urlAfterLogin.
        if (loginUri == null) {
            selectedAttributes.add("urlAfterLogin");
        }

        // The first object selects the row by ID and org ID; the second holds the new values.
        OidcIdentityProv oidcIdentityProvider = new OidcIdentityProv();
        oidcIdentityProvider.setId(identityProviderId);
        oidcIdentityProvider.setOrgId(orgId);
        OidcIdentityProv updateOidcIdentityProvider = new OidcIdentityProv();
        updateOidcIdentityProvider.setName(name);
        updateOidcIdentityProvider.setAuthorizationUrl(authorizationUrl);
        updateOidcIdentityProvider.setTokenUrl(tokenUrl);
        updateOidcIdentityProvider.setClientId(clientId);
        updateOidcIdentityProvider.setClientSecret(clientSecret);
        updateOidcIdentityProvider.setRedirectUri(redirectUri);
        updateOidcIdentityProvider.setAuthPrompt(authPrompt);
        updateOidcIdentityProvider.setAuthScope(authScope);
        updateOidcIdentityProvider.setClaimIdentity(claimIdentity);
        updateOidcIdentityProvider.setUseGraphApi(useGraphApi);
        updateOidcIdentityProvider.setExtUserGroup(extUserGroup);
        updateOidcIdentityProvider.setUrlAfterLogin(loginUri);
        updateOidcIdentityProvider.setOnBoarding(onBoarding);

        // When no argument is null, setSelectedAttributes is not called at all.
        if (!selectedAttributes.isEmpty()) {
            updateOidcIdentityProvider.setSelectedAttributes(selectedAttributes.toArray(new String[0]));
        }

        // The values object comes first and the selecting object second, the same order used in
        // updateActiveState; the row must match both the ID and the org ID.
        update(updateOidcIdentityProvider, oidcIdentityProvider, connection);
        // The returned object holds only the passed values and no ID or org ID.
        return updateOidcIdentityProvider;
    }

    /**
     * Updates the state (active/inactive) of an existing OIDC provider.
     *
     * @param active               the active state, must not be <code>null</code>
     * @param identityProviderId   id of the provider to be changed
     * @param orgId                orgID of the identity provider
     * @param connection           the database connection to use
     * @return the changed <code>OidcIdentityProv</code> object
     * @throws BoException            in case of a low level error in the database layer
     * @throws SecSignerException     in case of some generic issue not related to the database
     * @throws SQLException           in case of a database error
     */
    public OidcIdentityProv updateActiveState(Boolean active, Long identityProviderId,
                                              Long orgId, Connection connection) throws BoException, SecSignerException, SQLException {

        // All three arguments are required, and each null case gets its own message; the active
        // check also makes the unboxing in the log line below possible.
        if (orgId == null) {
            throw new SecSignerException("Cannot update state of OIDC Identity Provider. OrgId is null");
        }
        if (identityProviderId == null) {
            throw new SecSignerException("Cannot update state of OIDC Identity Provider. OIDC Identity Provider ID is null");
        }
        if (active == null) {
            throw new SecSignerException("Cannot update state of OIDC Identity Provider. Active flag is null");
        }
        // The row is selected by ID and org ID.
        OidcIdentityProv vo = new OidcIdentityProv();
        vo.setId(identityProviderId);
        vo.setOrgId(orgId);
        // Only the active flag is set on the values object.
        OidcIdentityProv uvo = new OidcIdentityProv();
        uvo.setActive(active);
        // A count of zero means no row matched both the ID and the org, which is reported as not
        // found, so a provider of another org cannot be switched.
        if (update(uvo, vo, connection) == 0) {
            throw new SecSignerException(
                "Could not find a OIDC identity provider with id '" + identityProviderId + "'.");
        }
        Logger.logTrace("Updated the state of OidcIdentityProv with ID '" +
            identityProviderId + "' to '" + (active ? "active" : "inactive") + "'.");

        // The returned object carries only the new active flag, not the rest of the provider.
        return uvo;
    }

    /**
     * Deletes by ID alone, with no org condition, and returns the number of removed rows. A count
     * of zero is only logged and is not an error. A SQLException is logged and wrapped in
     * SecSignerException.
     */
    public long deleteById(Long identityProviderId, Connection connection) throws SecSignerException {
        if (identityProviderId == null) {
            throw new SecSignerException(
                "Cannot delete OIDC Identity provider. OIDCIdentityProvId is null.");
        }
        OidcIdentityProv t = new OidcIdentityProv();
        t.setId(identityProviderId);
        long deleteCount = 0;

        try {
            deleteCount = delete(t, connection);

            Logger.logTrace("Removed " + deleteCount + " entries from OIDC identity provider table with id '" + identityProviderId + "'");
        } catch (SQLException e) {
            Logger.logException(e);
            throw new SecSignerException(
                "Could not delete the OIDC identity provider with id '" + identityProviderId + "' " + e.getMessage());
        }

        if (deleteCount == 0) {
            Logger.logTrace("No OIDC identity providers found to delete");
        }
        return deleteCount;
    }

    /**
     * Looks up the org's global login settings and, if any exist, loads the provider whose ID is
     * stored as the auto-redirect OIDC provider. Returns null when the org has no settings or the
     * stored ID is null. SQL errors from either query are logged and rethrown as
     * SecSignerException.
     */
    public OidcIdentityProv findGlobalLoginProvider(Long orgId, Connection connection) throws SecSignerException {
        GlobLoginSettingRepository glsRepository = new GlobLoginSettingRepository(context, session);
        List<GlobLoginSetting> gls;
        try {
            gls = glsRepository.findByOrgId(orgId, connection);
        } catch (SQLException e) {
            Logger.logException(e);
            throw new SecSignerException(
                "Could not quer the login settings for the OIDC identity provider with Global Login Enabled "
                    + e.getMessage());
        }

        if (!gls.isEmpty()) {
            // Only the first setting is used when the org has several.
            GlobLoginSetting globLoginSetting = gls.get(0);
            Long identityProviderId = globLoginSetting.getAutoRedirOidcPrvId();
            Logger.logTrace("identity provider id: " + identityProviderId);
            OidcIdentityProv identityProv;
            try {
                identityProv = getById(identityProviderId, connection);
            } catch (SQLException e) {
                Logger.logException(e);
                throw new SecSignerException(
                    "Could not find the OIDC identity provider with Global Login Enabled "
                        + e.getMessage());
            }

            // A null stored provider ID yields null, whatever getById returned for it.
            if (identityProviderId == null) {
                return null;
            }
            return identityProv;

        } else {
            Logger.logTrace("No Identity Provider with Global Login Enabled has been found.");
            return null;
        }
    }


}
