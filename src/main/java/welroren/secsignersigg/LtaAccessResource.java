/*
 * Manages which user groups may access each organization's long-term archive. GET without path
 * parameters returns every organization with its mapped group names, plus the session
 * organization's LTA short name. GET with one URL parameter returns the organizations a user can
 * access, found through the LDAP directory when it is configured for that use and otherwise
 * through the user's resolved entry. POST optionally stores a new short name, then deletes,
 * inserts or updates the access row of every organization from the posted mapping. Each operation
 * checks its own permission first.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.Org;
import welroren.mobile.bo.ExtLdapDir;
import welroren.secpki.bo.CertificateConf;
import welroren.secpki.bo.OrgLTAAccess;

public class LtaAccessResource extends AbstractRestResource {
  @Override
  protected void doGet(RequestContext reqCtx, Connection conn) throws SQLException, ServiceException, SecResultException, SecSignerException {
    // A single URL parameter is taken as the user id. Otherwise no path parameters are accepted.
    if(this.getUrlParamCount() == 1) {
      result = getLtaAccessForUser(this.getUrlParam(0), reqCtx, conn);
    }
    else if(getPathParamCount() == 0) {
      result = getLtaAccessList(reqCtx, conn);
    }
    else {
      throw wrongParameterCount();
    }
  }

  @Override
  protected void doPost(RequestContext reqCtx, Connection conn) throws SQLException, ServiceException, SecResultException, SecSignerException {
    if(this.isUsingRestDefaults()) {
      throw wrongParameterCount();
    }
    updateLtaAccessList(reqCtx, conn);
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

  private final Map<String,Object> getLtaAccessList(RequestContext reqCtx, Connection conn) throws SQLException, ServiceException, SecResultException, SecSignerException {
    if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.LongTermArchiveAccess.getLTAAccessList", reqCtx, conn)) {
      throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get LTA access list.", 403);
    }
    
    OrgDao orgService = new OrgDao(reqCtx, null);
    Map<Long,Org> allOrgs = orgService.getOrgMapById(conn);
    
    OrgLtaAccessManager accessService = new OrgLtaAccessManager(reqCtx, this.getConfigContext());
    List<OrgLTAAccess> accessIds = accessService.readAllBos(conn);
    Map<Long,String> accessIdMap = new HashMap();
    if(accessIds != null) {
      for(OrgLTAAccess entry : accessIds) {
        // Several rows for one organization are joined with ";" in the order readAllBos returns
        // them. For example, groups "a" then "b" give "a;b".
        if(accessIdMap.get(entry.getOrgId()) != null) {
          accessIdMap.compute(entry.getOrgId(), (Long l, String s) -> {
              return s + ";" + entry.getUserGroupName();
              });
        }
        else {
          accessIdMap.put(entry.getOrgId(), entry.getUserGroupName());
        }
      }
    }
    
    LinkedHashMap<String,Map<String,String>> ltaAccessData = new LinkedHashMap<>();
    // Every organization appears in the output, including those without access rows, whose
    // "ltaaccess" value is then null.
    allOrgs.forEach((orgId, org) -> {
      Map<String,String> orgData = toResultMap(org);
      orgData.put("ltaaccess", accessIdMap.get(orgId));
      ltaAccessData.put(orgId.toString(), orgData);
      });
    
    CertificateConfDao certCnfService = new CertificateConfDao(reqCtx, this.getConfigContext());
    CertificateConf certCnf = certCnfService.getByOrgId(this.getSessionOrgId(), conn);
    
    Map<String,Object> data = new HashMap();
    data.put("orgshortnamelta", certCnf.getOrgShortNameLta());
    data.put("orgltamappings", ltaAccessData);
    return data;
  }

  private final Map<String,Object> getLtaAccessForUser(String userId, RequestContext reqCtx, Connection conn) throws SQLException, ServiceException, SecResultException, SecSignerException {
    // Users may always query their own access, with the name compared ignoring case. Querying
    // another user needs the extra permission.
    if(!userId.equalsIgnoreCase(permissionChecker.getUserName()) && 
       !permissionChecker.hasPermission("welroren.secsignid.rest.v1.LongTermArchiveAccess.getLTAAccessForUser", reqCtx, conn)) {
      throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get LTA access list for a user.", 403);
    }

    OrgLtaAccessManager accessService = new OrgLtaAccessManager(reqCtx, this.getConfigContext());
    List<Long> accessIds = null;
    
    ExtLdapDir ldapDir = permissionChecker.getLdapDirectory();
    ExtLdapDirService dirService = new ExtLdapDirService(reqCtx, this.getConfigContext());
    LdapConnector directory =  null;

    if (null != ldapDir) {
      // The directory connector is kept only if it is configured for use case 11. Otherwise the
      // lookup falls back to the resolved user entry below.
      directory = dirService.getConnectorById(ldapDir.getId(), getSessionOrgId(), true, conn);
      if (!this.isLdapConfiguredForUseCase(directory.getExtLdapDirId(), 11, conn)) {
        directory = null;
      }
    }

    if (null != directory) {
      // The user's group memberships in the directory are matched against the stored group names.
      accessIds = accessService.findAccessIdsByGroupNames(directory.queryUserGroupMemberships(userId), conn);
    }
    else {
      accessIds = accessService.findAccessIdsByOrg(resolveUserEntry(userId, reqCtx, conn).getId(), conn);
    }
    
    Map<String,Object> result = new HashMap();
    if(!CollectionUtils.isEmpty(accessIds)) {
      OrgDao orgService = new OrgDao(reqCtx, null);
      Map<Long,Org> allLtaOrgs = orgService.getOrgMapById(conn);
      // Every returned id must match an existing organization. A single unknown id fails the whole
      // request with 500.
      for(Long id : accessIds) {
        Org ltaOrg = allLtaOrgs.get(id);
        if(ltaOrg != null) {
          result.put(id.toString(), toResultMap(ltaOrg));
        }
        else {
          throw new RestException("Found accessible LTA org with ID '" + id + "' which does not exist in server organizations.", 500);
        }
      }
    }
    
    return result;
  }
  
  private final void updateLtaAccessList(RequestContext reqCtx, Connection conn) throws SQLException, ServiceException, SecResultException, SecSignerException {
    if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.LongTermArchiveAccess.updateLTAAccessList", reqCtx, conn)) {
      throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to update LTA access list.", 403);
    }
    Map<String,String> orgGroupMapping = getPostedData();
    // The posted data maps an organization id, as text, to a group name string. An empty map is
    // rejected before anything is written.
    if(CollectionUtils.isEmpty(orgGroupMapping)) {
      throw new RestException("Cannot save LTA access mappings. Posted data is empty.", 400);
    }

    // The short name changes only when the parameter is sent. An empty value is written as null by
    // naming the column in setUpdateNullAttributes, and a non-empty value is set directly.
    if(this.hasParameter("orgshortnamelta")) {
      String orgShortName = this.getParameter("orgshortnamelta");
      
      CertificateConf certCnf = new CertificateConf();
      if(StringUtil.isNullOrEmpty(orgShortName)) {
        certCnf.setUpdateNullAttributes(new String[] { "orgShortNameLTA" });
      }
      else {
        certCnf.setOrgShortNameLta(orgShortName);
      }

      CertificateConfDao certCnfService = new CertificateConfDao(reqCtx, this.getConfigContext());
      certCnfService.updateByOrgId(certCnf, this.getSessionOrgId(), conn);
    }
    
    OrgDao orgService = new OrgDao(reqCtx, this.getConfigContext());
    // Every organization known to the server is visited, so one missing from the posted data
    // counts as empty and loses its mapping. A POST must therefore carry the full mapping.
    Long[] orgIds = orgService.getAllOrgIds(conn);
    
    OrgLtaAccessManager accessService = new OrgLtaAccessManager(reqCtx, this.getConfigContext());
    List<OrgLTAAccess> accessIds = accessService.readAllBos(conn);
    Map<Long,OrgLTAAccess> dbIdMap = new HashMap();
    if(accessIds != null) {
      for(OrgLTAAccess entry : accessIds) {
        // Only the presence of a row per organization matters here, and it decides between insert
        // and update below.
        dbIdMap.put(entry.getOrgId(), entry);
      }
    }
    
    for(Long id : orgIds) {
      String param = orgGroupMapping.get(id.toString());
      if(StringUtil.isNullOrEmpty(param)) {
        OrgLTAAccess del = new OrgLTAAccess();
        del.setOrgId(id);
        
        // The delete filters by organization id. Zero deleted rows, meaning no mapping existed,
        // only logs; more than one is reported as an internal error.
        long deleted = accessService.delete(del, conn);
        if(deleted > 1) {
          throw internalError("Deleted " + deleted + " entries LTA access database for org ID '" + id + "'. Must be exactly 1.");
        }
        else {
          Logger.logTrace("Delete " + deleted + " entries in LTA access database for orgid '" + id + "'.");
        }
      }
      else if(dbIdMap.get(id) == null) {
        OrgLTAAccess ltaAccess = new OrgLTAAccess();
        ltaAccess.setOrgId(id);
        ltaAccess.setUserGroupName(param);
        try {
          accessService.save(ltaAccess, conn);
          Logger.logTrace("Inserted entry in LTA access database for orgid '" + id + "'.");
        }
        catch(LengthLimitException e) {
          throw internalError("Cannot insert LTA access entry", e);
        }
      }
      else {
        // oldAccess selects rows by organization id, and newAccess carries only the new group name
        // to write.
        OrgLTAAccess oldAccess = new OrgLTAAccess();
        oldAccess.setOrgId(id);
        OrgLTAAccess newAccess = new OrgLTAAccess();
        newAccess.setUserGroupName(param);
        try {
          long updated = accessService.updateBo(newAccess, oldAccess, conn);
          Logger.logTrace("Updated " + updated + " entries in LTA access database for orgid '" + id + "'.");
        } 
        catch(DatabaseException e) {
          throw internalError("Cannot update LTA access entry", e);
        }
      }
    }
    
  }
  
  @Override
  public StringBuilder createHtml() {
    return null;
  }
}
