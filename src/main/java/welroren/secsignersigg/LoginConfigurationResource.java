/*
 * Reads and changes an organization's global login setting, which points to one SAML or one OIDC
 * identity provider for automatic redirect. GET returns that provider's name under "idpName". POST
 * with an "identityProvId" parameter replaces the setting, or removes it when the value is "none".
 * Permissions are checked before the database is touched. Each replacement deletes the
 * organization's first existing setting and then saves a new one for the session organization. The
 * HTML view fills a template from the result map.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.GlobLoginSetting;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SamlIdentityProv;

public class LoginConfigurationResource extends AbstractRestResource {
  @Override
  protected void doGet(RequestContext reqCtx, Connection conn) throws SQLException, SecSignerException, RestException {
    if(isUsingRestDefaults()) {
      throw wrongParameterCount();
    }
    result = getLoginConfiguration(reqCtx, conn);
  }
  
  @Override
  protected void doPost(RequestContext reqCtx, Connection conn) throws RestException {
    if(isUsingRestDefaults()) {
      throw wrongParameterCount();
    }
    // A POST without "identityProvId" does nothing and leaves result as it was.
    if(hasParameter("identityProvId")) {
      updateIdentityProvider(reqCtx, conn);
    }
  }
  
  @Override
  protected void doDelete(RequestContext reqCtx, Connection conn) throws RestException {
    throw methodNotAllowed();
  }
  
  @Override
  protected Set<Integer> allowedMethods() {
    return methodsGetPostPut;
  }
  
  
  //--------------------------------------------------------------------------
  
  private final Map<String,Object> getLoginConfiguration(RequestContext reqCtx, Connection conn) throws RestException, SQLException, SecSignerException {
    // Either read permission passes this gate. The narrower check for the matching protocol
    // follows once the provider type is known.
    if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.LoginConfiguration.getOidcIdentityProviderGlobalLoginName", reqCtx, conn) &&
       !permissionChecker.hasPermission("welroren.secsignid.rest.v1.LoginConfiguration.getSAMLIdentityProviderGlobalLoginName", reqCtx, conn)) {
      throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get SAML and OIDC login configuration.", 403);
    }
    
    Map<String,Object> resultData = new HashMap();
    GlobLoginSettingRepository loginSettingsService = new GlobLoginSettingRepository(reqCtx, getIdentityProvider());    
    List<GlobLoginSetting> loginSettings = loginSettingsService.findByOrgId(getSessionOrgId(), conn);
    if(!loginSettings.isEmpty()) {
      OidcIdentityProviderDao oidcIdpService = new OidcIdentityProviderDao(reqCtx, getIdentityProvider());
      // Only the first setting of the organization is read. A null OIDC id means the setting
      // refers to SAML, so the SAML id is taken instead, and that id may itself be null.
      Long prvId = loginSettings.get(0).getAutoRedirOidcPrvId();
      boolean isSaml = false;
      boolean isOidc = false;
      if(prvId == null) {
        isSaml = true;
        prvId = loginSettings.get(0).getAutoRedirSamlPrvId();
      }
      else {
        isOidc = true;
      }
      
      if(isSaml) {
        if(permissionChecker.hasPermission("welroren.secsignid.rest.v1.LoginConfiguration.getSAMLIdentityProviderGlobalLoginName", reqCtx, conn)) {
          SamlIdentityProvDao samlIdpService = new SamlIdentityProvDao(reqCtx, getIdentityProvider());
          SamlIdentityProv idProv = samlIdpService.findById(prvId, conn);
          // When no provider is found for the id, no "idpName" key is written at all. The
          // permission-denied case below writes an empty name instead.
          if(idProv != null) {
            resultData.put("idpName", idProv.getName());
          }
        }
        else {
          // A caller holding only the OIDC read permission gets an empty name instead of an error
          // for a SAML setting.
          resultData.put("idpName", "");
        }
      }
      else if(isOidc) {
        if(permissionChecker.hasPermission("welroren.secsignid.rest.v1.LoginConfiguration.getOidcIdentityProviderGlobalLoginName", reqCtx, conn)) {
          // The OIDC lookup is scoped to the session organization by the DAO call itself, while
          // the SAML lookup above uses findById alone.
          OidcIdentityProv idProv = oidcIdpService.findByIdForOrg(prvId, getSessionOrgId(), conn);
          if(idProv != null) {
            resultData.put("idpName", idProv.getName());
          }
        }
        else {
          resultData.put("idpName", "");
        }
      }
    }
    else {
      // Could not find the Global login setting name
      resultData.put("idpName", "");
    }
    
    return resultData;
  }
  
  private final void updateIdentityProvider(RequestContext reqCtx, Connection conn) throws RestException {
    String identityProvId = getFirstParamValue("identityProvId");
    String protocol = getFirstParamValue("protocol");
    // The value "none" clears the setting, and the protocol parameter is then not consulted.
    if(identityProvId.equals("none")) {
      deleteLoginSettings(reqCtx, conn);
    }
    else {
      if(protocol.equalsIgnoreCase("OIDC")) {
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderDetails", reqCtx, conn)) {
          throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get login settings info.", 403);
        }
        
        OidcIdentityProviderDao dao = new OidcIdentityProviderDao(reqCtx, getIdentityProvider());
        OidcIdentityProv identityProv = null;
        try {
          // A non-numeric id makes Long.valueOf throw. That failure and any lookup failure are
          // both answered with 404.
          identityProv = dao.findByIdForOrg(Long.valueOf(identityProvId), getSessionOrgId(), conn);
        }
        catch(Exception e) {
          Logger.logException(e);
          throw new RestException("Could not found OIDC Identity Provider for the given ID '" + getFirstParamValue("identityProvId") + "'.", 404);
        }
        // A numeric id with no matching provider in this organization ends here with status 500.
        if(identityProv == null) {
          throw new RestException("Could not found OIDC Identity Provider for the given ID '" + identityProvId + "'.", 500);
        }
        
        // Write permission is checked only after the provider has been resolved, so an unknown id
        // yields 404 or 500 before any 403.
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.LoginConfiguration.insertOidcIdentityProviderGlobalLogin", reqCtx, conn)) {
          throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to update OIDC login configuration.", 403);
        }
        
        GlobLoginSettingRepository loginSettingsService = new GlobLoginSettingRepository(reqCtx, getIdentityProvider());
        try {
          // Try to find LoginSettings for the given organization
          List<GlobLoginSetting> loginSettings = loginSettingsService.findByOrgId(getSessionOrgId(), conn);
          // Delete-then-save replaces the setting, and only the first existing setting is deleted.
          if(!loginSettings.isEmpty()) {
            loginSettingsService.deleteByBo(loginSettings.get(0), conn);
          }
          
          GlobLoginSetting loginSettingObj = new GlobLoginSetting();
          loginSettingObj.setOrgId(getSessionOrgId());
          loginSettingObj.setAutoRedirOidcPrvId(identityProv.getId());
          // Exactly one of the two provider ids is set. getLoginConfiguration relies on this: a
          // null OIDC id is read as a SAML setting.
          loginSettingObj.setAutoRedirSamlPrvId((Long)null);
          loginSettingsService.save(loginSettingObj, conn);
        }
        catch(Exception e) {
          Logger.logException(e);
          throw new RestException("Could not insert Login Settings for the OIDC Identity Provider with given ID '" + identityProvId + "'.", 500);
        }
      }
      else if(protocol.equalsIgnoreCase("SAML")) {
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderDetails", reqCtx, conn)) {
          throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get login settings info.", 403);
        }
        
        SamlIdentityProvDao dao = new SamlIdentityProvDao(reqCtx, getIdentityProvider());
        SamlIdentityProv identityProv = null;
        try {
          identityProv = dao.findById(Long.valueOf(identityProvId), conn);
          // As for OIDC, a provider of another organization is not found.
          if(identityProv != null && !identityProv.getOrgId().equals(getSessionOrgId())) {
            throw new SecSignerException("Could not find a SAML identity provider with id '" + identityProvId + "'.");
          }
        }
        catch(Exception e) {
          Logger.logException(e);
          throw new RestException("Could not found SAML Identity Provider for the given ID '" + getFirstParamValue("identityProvId") + "'.", 404);
        }
        if(identityProv == null) {
          throw new RestException("Could not found SAML Identity Provider for the given ID '" + identityProvId + "'.", 500);
        }
        
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.LoginConfiguration.insertSAMLIdentityProviderGlobalLogin", reqCtx, conn)) {
          throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to update SAML login configuration.", 403);
        }

        GlobLoginSettingRepository loginSettingsService = new GlobLoginSettingRepository(reqCtx, getIdentityProvider());
        try {
          // Try to find LoginSettings for the given organization
          List<GlobLoginSetting> loginSettings = loginSettingsService.findByOrgId(getSessionOrgId(), conn);
          if(!loginSettings.isEmpty()) {
            loginSettingsService.deleteByBo(loginSettings.get(0), conn);
          }

          GlobLoginSetting loginSettingObj = new GlobLoginSetting();
          loginSettingObj.setOrgId(getSessionOrgId());
          // This mirrors the OIDC branch: the SAML id is set and the OIDC id is cleared.
          loginSettingObj.setAutoRedirSamlPrvId(identityProv.getId());
          loginSettingObj.setAutoRedirOidcPrvId((Long)null);
          loginSettingsService.save(loginSettingObj, conn);
        }
        catch(Exception e) {
          Logger.logException(e);
          throw new RestException("Could not insert Login Settings for the SAML Identity Provider with given ID '" + identityProvId + "'.", 500);
        }
      }
      else {
        // Any protocol other than OIDC or SAML, compared ignoring case, is refused.
        throw new RestException("Protocol not supported.", 500);
      }
    }
  }
  
  private final void deleteLoginSettings(RequestContext reqCtx, Connection conn) throws RestException {
    // Holding either delete permission allows removing the setting, whichever protocol it refers
    // to.
    if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.LoginConfiguration.deleteOidcIdentityProviderGlobalLogin", reqCtx, conn) && 
       !permissionChecker.hasPermission("welroren.secsignid.rest.v1.LoginConfiguration.deleteSAMLIdentityProviderGlobalLogin", reqCtx, conn)) {
      throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to delete OIDC login configuration.", 403);
    }

    GlobLoginSettingRepository loginSettingsService = new GlobLoginSettingRepository(reqCtx, getIdentityProvider());
    try {
      // Try to find LoginSettings for the given organization
      List<GlobLoginSetting> loginSettings = loginSettingsService.findByOrgId(getSessionOrgId(), conn);
      // An organization without a setting is not an error; the call then deletes nothing.
      if(!loginSettings.isEmpty()) {
        loginSettingsService.deleteByBo(loginSettings.get(0), conn);
      }
    }
    catch(Exception e) {
      Logger.logException(e);
      throw new RestException("Could not delete Login Settings for the OIDC Identity Provider.", 500);
    }
  }
  
  @Override
  public StringBuilder createHtml() {
    // Template keys are filled from result with escaping. After a GET, the only possible key is
    // "idpName".
    StringBuilder tmplPage = getPatternText("pattern/pattern_loginconfiguration.html");
    StringUtil.replaceKeysEscaped(tmplPage, this.toTemplateMap(result));
    return tmplPage;
  }
}
