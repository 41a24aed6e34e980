/*
 * Lists the SAML and OpenID Connect identity providers of the session's organization, deletes
 * them, and builds the admin configuration page around that list. doGet first stores the org's
 * default user group names in foundGroups. It then fills result with one map per provider, keyed
 * by a type prefix plus id such as "OIDC7" or "SAML3". buildConfigHtml relies on both: it writes
 * foundGroups and the three static signature group lists into placeholders of the create dialogs,
 * and renders result as the list. doDelete reads the same prefixed keys back, confirms each
 * provider belongs to the session org, and removes its auto groups and login settings before the
 * provider itself.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SamlIdentityProv;

/**
 * This class handles requests to the path IdentityProv.
 */
public class IdentityProvRestHandler extends AbstractRestHandler {
    /**
     * Each of these static lists is written into the dialogs as a comma-separated string, by
     * taking List.toString and cutting off the brackets.
     */
    protected static List<String> defaultSignatureGroups = new ArrayList<>(
            Arrays.asList("SignaturePortal Signature Verification",
            "SignaturePortal Workflow User",
            "SignaturePortal Template User",
            "SignaturePortal Timestamp Signature",
            "SignaturePortal Signature General Signature",
            "SignaturePortal SecSigner Usage")
    );

    protected static List<String> localSignatureGroups = new ArrayList<>(
            Arrays.asList("SignaturePortal Local Simple Signature",
            "SignaturePortal Local Advanced Signature",
            "SignaturePortal Local Qualified Signature",
            "SignaturePortal Local Digital Seal Signature")
    );

    protected static List<String> remoteSignatureGroups = new ArrayList<>(
            Arrays.asList("SignaturePortal Remote Simple Signature",
            "SignaturePortal Remote Advanced Signature",
            "SignaturePortal Remote Qualified Signature",
            "SignaturePortal Remote Digital Seal Signature")
    );

    /**
     * Set by doGet before result is built and read by buildConfigHtml, so the page needs a GET to
     * have run first.
     */
    protected List<String> foundGroups;


    protected List<String> getGroupNames(RequestContext context , Connection connection){
        List<String> foundDefaultGroupNames = new ArrayList<>();

        // Only the names of the org's default groups are kept, in the order returned.
        List<DefaultUserGroup> foundDefaultGroups = DefaultUserGroup.getDefaultUserGroups(getOrgIdOrDefault(), context, connection);

        foundDefaultGroups.forEach(group -> {
            foundDefaultGroupNames.add(group.getGroupName());
        });

        return foundDefaultGroupNames;

    }

    @Override
    protected void doGet(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {

        // Loaded before the path check, so the group names are fetched even for a request that is
        // then rejected.
        foundGroups = getGroupNames(context, connection);

        // Only the collection path is served; a path with an id is refused.
        if (this.isUsingRestDefaults()) {
            throw wrongParameterCount();
        } else {
            // e.g. .../rest/IdentityProv
            result = getIdentityProviders(context, connection);
        }
    }

    /* -------------------------------------------------------------------------- */
    /*                     abstract methods                                       */
    /* -------------------------------------------------------------------------- */
    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetDelete;
    }

    @Override
    public TemplatePage createPage(RequestContext context, Connection connection) {
        return new AdminDashboardPage(this, connection);
    }

    @Override
    public StringBuilder createHtml() {
        // Only the collection view has a page; with a path parameter no HTML is produced.
        if (getPathParamCount() < 1) {
            return buildConfigHtml();
        }
        return null;
    }

    /* -------------------------------------------------------------------------- */
    /*                     REST calls                                             */
    /* -------------------------------------------------------------------------- */
    private final Map<String, Object> getIdentityProviders(RequestContext context, Connection connection) throws SecResultException, SQLException, SecSignerException {
        // Either list permission is enough to pass this check. Each list is then added only if its
        // own permission holds, so a caller with only the SAML permission gets only SAML entries.
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderList", context, connection)
                && !permissionChecker.hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderList", context, connection)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get list of identity providers.", 403);
        }

        // identity providers keyed by type prefix and id
        Map<String, Object> orgMap = new HashMap<>();
        if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderList", context, connection)) {
            OidcIdentityProviderDao idProviderDao = new OidcIdentityProviderDao(context, this.getNameKeys());
            List<OidcIdentityProv> idProviders = idProviderDao.findAllByOrg(this.getSessionOrgId(), connection);
            // A null OIDC list from the DAO simply adds no entries.
            if (idProviders != null) {
                for (OidcIdentityProv idProvider : idProviders) {
                    Map<String, Object> idpInfoMap = toOidcMap(idProvider);
                    // The prefix keeps OIDC and SAML ids apart, e.g. id 5 of each becomes "OIDC5"
                    // and "SAML5"; doDelete splits this prefix off again.
                    orgMap.put("OIDC" + idProvider.getId(), idpInfoMap);
                }
            }
        }

        if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderList", context, connection)) {
            SamlIdentityProvDao samlIdProviderDao = new SamlIdentityProvDao(context, this.getNameKeys());
            List<SamlIdentityProv> samlIdProviders = samlIdProviderDao.findByOrgId(this.getSessionOrgId(), connection);

            for (SamlIdentityProv samlIdProvider : samlIdProviders) {
                Map<String, Object> idpInfoMap = toSamlMap(samlIdProvider);
                orgMap.put("SAML" + samlIdProvider.getId(), idpInfoMap);
            }
        }
        return orgMap;
    }

    protected Map<String, Object> toOidcMap(OidcIdentityProv oidcProvider) {
        // Starts from the generic mapping and adds the fields the list shows: active flag, type,
        // and a url, which for OIDC is the authorization url.
        Map<String, Object> remap = toMap(oidcProvider);
        putActive(oidcProvider.getActive(), remap);
        remap.put("idptype", "OIDC");
        remap.put("url", oidcProvider.getAuthorizationUrl());
        // oidcURL carries the redirect URI of the provider.
        remap.put("oidcURL", oidcProvider.getRedirectUri());
        return remap;
    }

    protected Map<String, Object> toSamlMap(SamlIdentityProv samlIdProvider) {
        Map<String, Object> remap = toMap(samlIdProvider);
        putActive(samlIdProvider.getActive(), remap);
        remap.put("idptype", "SAML");
        // For SAML the url column shows the assertion consumer attribute.
        remap.put("url", samlIdProvider.getAssertConsAttr());
        return remap;
    }

    private final StringBuilder buildConfigHtml() {

        StringBuilder sb = getPatternText("pattern/pattern_identityprov_dialog_create.html");
        StringBuilder samlDialogHtml = getPatternText("pattern/pattern_saml_identityprov_dialog_create_update.html");
        StringBuilder oidcDialogHtml = getPatternText("pattern/pattern_oidc_identityprov_dialog_create_update.html");
        StringBuilder oidcTestDialogHtml = getPatternText("pattern/pattern_oidc_identityprov_test.html");

        // initialize the OIDC IdP with default values
        OidcIdentityProv oidcIdProv = new OidcIdentityProv();
        // The create dialogs are prefilled from fresh provider objects, and these default values
        // end up in the placeholders.
        oidcIdProv.setUseGraphApi(true);
        oidcIdProv.setOnBoarding(false);
        Map<String, Object> repMapOidc = toMap(oidcIdProv);
        // One mutable map collects the OIDC, SAML and fixed placeholders and is applied to all
        // three templates that get replacements.
        Map<String, String> oidcReplMap = new HashMap<>(toPlaceholderMap(repMapOidc));

        SamlIdentityProv samlIdProv = new SamlIdentityProv();

        samlIdProv.setForceAuthn(true);
        samlIdProv.setIsPassive(false);
        samlIdProv.setSignAuthnRequest(false);
        samlIdProv.setNameIdPolicy("empty");


        Map<String, Object> samlMap = toMap(samlIdProv);
        // putAll runs second, so a SAML placeholder with the same key as an OIDC one overwrites
        // it.
        oidcReplMap.putAll(toPlaceholderMap(samlMap));


        String baseUrl = getServerBaseUrl();
        // The login and metadata endpoints are derived from the server base url, each by appending
        // a fixed path such as "/SamlIdentityBrokerLogin/".
        oidcReplMap.put("%oidcURL%",baseUrl + "/OpenIDIdentityBrokerLogin/");
        oidcReplMap.put("%oidcBaseURL%",baseUrl + "/OpenIDIdentityBrokerLogin/");
        oidcReplMap.put("%autogroup%",null);
        oidcReplMap.put("%samlurl%", baseUrl + "/" + "SamlIdentityBrokerLogin/");
        oidcReplMap.put("%entityid%", baseUrl);
        oidcReplMap.put("%metaurl%",baseUrl + "/" + "SamlServiceProviderMeta/");
        oidcReplMap.put("%isUpdate%", String.valueOf(false));
        oidcReplMap.put("%test-login-attributes%", "{}");
        // substring drops the brackets of List.toString, so [a, b] becomes "a, b" and an empty
        // list becomes an empty string.
        oidcReplMap.put("%signatureDefaultGroups%", defaultSignatureGroups.toString().substring(1, defaultSignatureGroups.toString().length() -1));
        oidcReplMap.put("%localSignatureDefaultGroups%", localSignatureGroups.toString().substring(1, localSignatureGroups.toString().length() -1));
        oidcReplMap.put("%remoteSignatureDefaultGroups%", remoteSignatureGroups.toString().substring(1, remoteSignatureGroups.toString().length() -1));
        oidcReplMap.put("%foundDefaultGroups%", foundGroups.toString().substring(1, foundGroups.toString().length()-1));

        StringUtil.replaceKeysEscaped(oidcDialogHtml, oidcReplMap);
        StringUtil.replaceKeysEscaped(samlDialogHtml, oidcReplMap);
        StringUtil.replaceKeysEscaped(sb, oidcReplMap);

        // The provider list is rendered from result, so doGet must have filled it first.
        sb.append(renderMapListView(result, "identityprov", true));
        sb.append(samlDialogHtml);
        sb.append(oidcDialogHtml);
        // The OIDC test dialog is appended as loaded, without placeholder replacement.
        sb.append(oidcTestDialogHtml);

        return sb;
    }

    private static final String[] nameKeys = {"names"};

    @Override
    protected String[] getInfoParamNames() {
        return nameKeys;         
    }

    @Override
    protected void doPost(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
        // e.g. .../rest/identityprov/<id>
        if (this.isUsingRestDefaults()) {
            // Exactly one path parameter is accepted, and it may list several prefixed ids.
            if (getPathParamCount() == 1) {
                OidcIdentityProviderDao oidcIdProviderDao = new OidcIdentityProviderDao(context, this.getNameKeys());
                SamlIdentityProvDao samlIdProviderDao = new SamlIdentityProvDao(context, this.getNameKeys());
                String[] idValues;
                try {
                    // A NumberFormatException here becomes a 400 with a generic message, while the
                    // offending value is only logged.
                    idValues = getPathParamList(0);
                }
                catch (NumberFormatException nfEx) {
                    String errMessage = "Could not convert parameter to numeric during an identity provider delete request.";
                    String defErrMessage = "The value for '" + getPathParam(0) + "' is not numeric (" + getPathParam(0) + "): " + nfEx.getMessage();
                    Logger.logExceptionWithMessage(nfEx, defErrMessage);
                    throw new SecSignerException(400, errMessage);
                }

                if (idValues != null) {
                    for (String id : idValues) {
                        // Each id must start with a four-letter type prefix, e.g. "SAML12" gives
                        // prefix "SAML" and id 12, and any prefix other than "OIDC" is treated as
                        // SAML. An id shorter than four characters or a non-numeric remainder
                        // throws outside the catch above.
                        String tableIndicator = id.substring(0, 4);
                        id = id.substring(4);
                        Long idAsLong = Long.valueOf(id);
                        if (tableIndicator.equals("OIDC")) {
                            // The provider is looked up within the session org first, and an
                            // unknown id or an id from another org is skipped without error.
                            OidcIdentityProv oidcIdentityProv = oidcIdProviderDao.findByIdForOrg(idAsLong, getSessionOrgId(), connection);
                            if (oidcIdentityProv != null) {
                                deleteOidcIdentityProvider(idAsLong, context, connection);
                            }
                        } else {
                            SamlIdentityProv samlIdentityProv = null;
                            // The SAML provider is found by scanning all providers of the session
                            // org and comparing the ids as strings.
                            for (SamlIdentityProv candidate : samlIdProviderDao.findByOrgId(getSessionOrgId(), connection)) {
                                if (idAsLong.toString().equals(String.valueOf(candidate.getId()))) {
                                    samlIdentityProv = candidate;
                                }
                            }
                            if (samlIdentityProv != null) {
                                deleteSamlIdentityProvider(idAsLong, context, connection);
                            }
                        }
                    }
                }
            } else {
                throw wrongParameterCount();
            }
        } else {
            throw wrongParameterCount();
        }
    }

    protected void deleteOidcIdentityProvider(Long idAsLong, RequestContext context, Connection connection) throws SecResultException {
        // Permission is checked per provider type, after doDelete has confirmed that the provider
        // belongs to the session org.
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.deleteOidcIdentityProvider", context, connection)) {
            throw new SecResultException("User '" + this.permissionChecker.getUserName() + "' is not allowed to update the identity provider with id '" + idAsLong + "'", 403);
        }

        Logger.logTrace("delete OIDC Identity Provider with ID " + idAsLong + ".");
        OidcIdentityProviderDao oidcIdProviderDao = new OidcIdentityProviderDao(context, this.getNameKeys());
        GlobLoginSettingRepository globLoginSettingRepository = new GlobLoginSettingRepository(context, this.getNameKeys());
        try {
            OidcAutoGroupDao autoGroupDao = new OidcAutoGroupDao(context, this.getNameKeys());
            // Auto groups and global login settings of the provider are removed before the
            // provider row. Any exception in these steps is logged and reported as a 500, and
            // steps already done are not undone here.
            autoGroupDao.deleteAutoGroups(idAsLong, this.getSessionOrgId(), connection);
            globLoginSettingRepository.deleteByIdentityProvider(idAsLong, "OIDC", connection);
            // deleted is the row count returned by the DAO and is only logged.
            long deleted = oidcIdProviderDao.deleteById(idAsLong, connection);
            Logger.logTrace("deleted " + deleted + " OIDC Identity Providers.");
        } catch (Exception ex) {
            Logger.logException(ex);
            throw new SecResultException("OIDC Identity provider could not be deleted by user '" + permissionChecker.getUserName() + "' " + ex.getMessage(), 500);
        }
    }

    protected void deleteSamlIdentityProvider(Long idAsLong, RequestContext context, Connection connection) throws SecResultException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.deleteSamlIdentityProvider", context, connection)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to delete identity providers ", 403);
        }

        Logger.logTrace("Deleting SAML Identity Provider with ID " + idAsLong);
        SamlIdentityProvDao samlIdProviderDao = new SamlIdentityProvDao(context, this.getNameKeys());
        GlobLoginSettingRepository globLoginSettingRepository = new GlobLoginSettingRepository(context, this.getNameKeys());
        try {
            SamlAutoGroupDao autoGroupDao = new SamlAutoGroupDao(context, this.getNameKeys());
            // Same order as for OIDC: auto groups, login settings of type "SAML", then the
            // provider itself.
            autoGroupDao.deleteByProvider(idAsLong, this.getSessionOrgId(), connection);
            globLoginSettingRepository.deleteByIdentityProvider(idAsLong, "SAML", connection);
            long deleted = samlIdProviderDao.deleteById(idAsLong, connection);
            Logger.logTrace("deleted " + deleted + " SAML Identity Providers.");
        } catch (Exception ex) {
            Logger.logException(ex);
            throw new SecResultException("SAML Identity provider could not be deleted by user '" + permissionChecker.getUserName() + "' " + ex.getMessage(), 500);
        }
    }
}
