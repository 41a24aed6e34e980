/*
 * Supports IdP-initiated SAML log-in for the signed-in user, via GET only. Without a path
 * parameter it returns the names of the SAML service providers the user may use, as map keys with
 * null values, and createHtml turns them into sorted tiles. With a provider name in the path it
 * builds a SAML response for that provider and returns the response, an optional relay state and
 * the post url. POST and DELETE are refused.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SamlServiceProv;

/**
 * This class implements a REST handler for endpoint IdPInitiatedSAML. 
 */
public class IdpInitiatedSamlRestHandler extends AbstractRestHandler {

    @Override
    protected Set<Integer> allowedMethods() {
        return getOnlyMethods;
    }

    @Override
    protected void doGet(RequestContext context, Connection connection) throws SecSignerException, SecResultException {
        if (this.isUsingRestDefaults()) {
            // The path parameter is used as the service provider name, not as an id.
            String serviceProviderName = getPathParam(0);
            result = getSamlResponse(serviceProviderName, context, connection);
        } else {
            if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.IdPInitiatedSAML.getSAMLServiceProviderList", context, connection)) {
                throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get the list of configured SAML service providers for IdP initiated SAML log-in.", 403);
            }
            result = getSamlServiceProviderList(context, connection);
        }
    }

    @Override
    protected void doPost(RequestContext context, Connection connection) throws SecResultException {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext context, Connection connection) throws SecResultException {
        throw methodNotAllowed();
    }

    /* -------------------------------------------------------------------------- */
    /*                      REST calls                                            */
    /* -------------------------------------------------------------------------- */
    
    public Map<String, Object> getSamlResponse(String serviceProviderName, RequestContext context, Connection connection)
            throws SecSignerException, SecResultException {
        // No asserted consumer url is given, so buildSamlResponse falls back to the user name.
        return buildSamlResponse(serviceProviderName, null, context, connection);
    }
    
    public Map<String, Object> buildSamlResponse(String serviceProviderName, String assertedConsumerUrl, RequestContext context, Connection connection)
            throws SecSignerException, SecResultException {
        Long orgId = getSessionOrgId();
        if (StringUtil.isNullOrEmpty(assertedConsumerUrl)) {
            // An empty or missing assertedConsumerUrl is replaced by the current user name before
            // it is passed on.
            assertedConsumerUrl = permissionChecker.getUserName();
        }
        String sessionId = null;
        // an IdP-initiated log-in has no authentication request that could force a new authentication
        boolean forceAuthn = false;
        SamlResponseBuilder samlLoginHelper = new SamlResponseBuilder();
        // The builder returns an array read by position: index 0 is the SAML response, index 1 the
        // relay state, which may be null, and index 2 the post url of the provider.
        String[] samlUserData = samlLoginHelper.buildSamlLoginData(serviceProviderName, null, 
                sessionId, assertedConsumerUrl, permissionChecker.getLdapDirectory(), orgId, forceAuthn, connection);
        
        Map<String, Object> ret = new HashMap<>();
        String samlResponse = samlUserData[0];
        ret.put("samlResp", samlResponse);
        
        String relayState = samlUserData[1];
        // samlRelayState is left out of the map when it is null, while the other two keys are
        // always set.
        if (null != relayState) {
            ret.put("samlRelayState", relayState);
        }
        
        String samlServicePostUrl = samlUserData[2];
        ret.put("samlServicePostUrl", samlServicePostUrl);
        
        return ret;
    }
    
    private final Map<String, Object> getSamlServiceProviderList(RequestContext context, Connection connection)
            throws SecSignerException, SecResultException {
        SamlServiceProvDao samlServiceProvDao = new SamlServiceProvDao(context, this.getNameKeys());
        // The example object passed to findByExample has no fields set.
        SamlServiceProv samlServiceProv = new SamlServiceProv();
        List<SamlServiceProv> foundProviders;
        try {
            foundProviders = samlServiceProvDao.findByExample(samlServiceProv, connection);
        } catch (SQLException ex) {
            Logger.logException(ex);
            // An SQLException is logged and rethrown as a SecSignerException carrying its message.
            throw new SecSignerException("Could not query the list of SAML service providers from the database: " + ex.getMessage());
        }
        
        Map<String, Object> serviceProviderNameMap = new HashMap<>();
        if (!foundProviders.isEmpty()) {    
            SamlSPUserGroupDao samlSpUserGroupDao = new SamlSPUserGroupDao(context, this.getNameKeys());
            long userId = getSessionUserIdId();
            for (SamlServiceProv serviceProvider : foundProviders) {
                // Only providers whose user group admits the session user are listed; the provider
                // id is narrowed to int for this check.
                if (samlSpUserGroupDao.isUserAllowedForGroup(serviceProvider.getId().intValue(), userId, connection)) {
                    // Names are map keys with null values, so duplicate names collapse into one
                    // entry.
                    serviceProviderNameMap.put(serviceProvider.getName(), null);
                }
            }
        }
        
        return serviceProviderNameMap;
    }

    /* -------------------------------------------------------------------------- */
    /*                     html                                                   */
    /* -------------------------------------------------------------------------- */
    
    @Override
    public StringBuilder createHtml() {
        // HTML exists only for the list; a provider path throws IllegalStateException.
        if (getPathParamCount() >= 1) {
            throw new IllegalStateException("IdPInitiatedSAML REST call does not have an HTML template.");
        }
        return buildSpListHtml();
    }
    
    private final StringBuilder buildSpListHtml() {
        StringBuilder sb = getPatternText("pattern/pattern_idp_via_saml_sp_list.html");

        // parse result
        StringBuilder serviceProviders = new StringBuilder();
        if (!result.isEmpty()) {
            // First sort the names with natural order
            List<String> serviceProvidersNames = new ArrayList<>(result.keySet());
            // Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
            Collections.sort(serviceProvidersNames);
            // one service provider is formatted with template pattern_idp_via_saml_sp_tile.html
            StringBuilder spTileTmpl = getPatternText("pattern/pattern_idp_via_saml_sp_tile.html");
            for (String nextSPName : serviceProvidersNames) {
                // The name is escaped once for an XML attribute, and that escaped form is also
                // used for vendor detection.
                String spName = StringUtil.escapeXmlAttribute(nextSPName);
                
                String logo = SamlServiceProviderResource.detectVendor(spName);
                
                // Each tile starts from a fresh copy of the template, so replacements do not carry
                // over to the next provider.
                StringBuilder serviceProviderItem = new StringBuilder(spTileTmpl);
                Map<String, String> replMap = new HashMap<>();
                replMap.put("%name%", spName);
                replMap.put("%logo%", logo);
                StringUtil.replaceKeysWithFlag(serviceProviderItem, replMap, false);
                serviceProviders.append(serviceProviderItem);
            }
        }
        
        // With no providers the placeholder is replaced by an empty string.
        Map<String, String> replMap = Collections.singletonMap("%saml-sp-names%", serviceProviders.toString());
        StringUtil.replaceKeysWithFlag(sb, replMap, false);
        return sb;
    }
}
