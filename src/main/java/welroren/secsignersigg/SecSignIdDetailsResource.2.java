package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import welroren.bo.SigImg;
import welroren.ca.certmanage.bo.RegAuthExtLdapDr;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusShadow;

/**
 * REST Resource class for UserId or SecSign ID details.
 */
public class SecSignIdDetailsResource extends UserResource {

  private static final String[] resourceNames = {"secsignid", "restoration", "groups", "usergroups", "fido", "smartcard", "password", "devices", "person",
      "idprofile", "shippingaddress", "extdata", "status", "statistics", "history", "pwdstatistics", "bbs", "totp", "password", "certificate", "signunits",
      "sigimages", "usercontingent", "dltgraceperiod"
  };

  private boolean accessGranted;

 
  final Map<String, Object> getUserList(final boolean adminAccessOnly, final RequestContext context,
    final Connection connection) throws SQLException, SecResultException, SecSignerException {
    final long start = System.currentTimeMillis();
    Logger.logInfo("Get list of all SecSign ID users.");

    final Map<String, Object> userList = new LinkedHashMap<String, Object>();

    Long limitMinIndex = getResultListStartIndex();
    final Long limitMaxLen = getResultListMaxLen();
    final String sortField = getSortParameter("DateCreated");
    final boolean ascending = isAscending(false);

    final StringBuilder filterLoggingBuilder = new StringBuilder();

    Long userStatusTypeId = null;
    String value = StringUtil.trimToNull(getFirstParameterValue(new String[] {"status"}));
    if (value != null) {
      userStatusTypeId = Long.decode(value);
      filterLoggingBuilder.append("'").append("status")
          .append("=").append(userStatusTypeId).append("'");
    }

    String pattern = StringUtil.trimToNull(getFirstParameterValue(new String[] {"name"}));
    if (pattern != null) {
      pattern = StringUtil.urlDecodeUtf8(pattern).toLowerCase();
      filterLoggingBuilder.append("'").append("name")
          .append("=").append(pattern).append("'");
    }
    
    String mobilephonenrset = StringUtil.trimToNull(getFirstParameterValue(new String[] {"mobilephonenrset"}));
    Boolean mobilePhoneNrSet = null;
    if (mobilephonenrset != null) {
      mobilePhoneNrSet = Boolean.valueOf(mobilephonenrset);
      filterLoggingBuilder.append("'").append("mobilephonenrset")
          .append("=").append(mobilePhoneNrSet).append("'");
    }
    
    String sigImages = StringUtil.trimToNull(getFirstParameterValue(new String[] {"sigimagesset"}));
    Long sigImagesFilter = null;
    if (sigImages != null) {
      sigImagesFilter = Long.decode(sigImages);
      filterLoggingBuilder.append("'").append("sigimagesset")
          .append("=").append(sigImagesFilter).append("'");
    }

    final Long orgId = this.getOrgId2();
    final SecSignIdUseSearch secSignIdDao = new SecSignIdUseSearch(context, getDbSettings());
    final AllSecSignIDUse match = new AllSecSignIDUse();
    match.setOrgId(orgId);
    List<GenericUserGroup> raAdminUserGroups = null;
    final Map<Long, DirectoryUserGroup> userGroups;
    if (adminAccessOnly) {
      limitToRaLdapDirectories(match, connection);
      
      final RegistAuthManager regAuthManager = new RegistAuthManager(context, null);
      try {
        raAdminUserGroups = regAuthManager.findUserGroupsForRegAuth(this.getSessionUserId(), this.getOrgId2(),
                this.permissionChecker, connection);
      } catch (final Exception e) {
        Logger.logException(e);
        throw new SecResultException("Could not look up the usergroups for whose members the session user is allowed to issue certificates: " + e.getMessage(), 500);
      }
      Logger.logVerbose("The session user is allowed to find members of the usergroups: " + raAdminUserGroups);
      
      Set<DirectoryUserGroup> directoryServiceGroups;
      try {
        directoryServiceGroups = DirectoryServiceManager.create(this.permissionChecker, this.getOrgId2()).enableAllServices().getGenericGroups(connection, true);
      } catch (final SecSignerException e) {
        throw new SecResultException("Could not instantiate the directory services to check if found SecSign IDs are members of a user group "
                + "to which the registration authority has access to whose admin group the current user belongs: " + e.getMessage(), 500);
      }
      userGroups = new HashMap<>();
      for (final DirectoryUserGroup userGroup : directoryServiceGroups) {
        userGroup.getReferenceId().ifPresent(
                (groupId) -> userGroups.put(groupId, userGroup));
      }
    } else {
      userGroups = null;
    }
    if (userStatusTypeId != null) {
      match.setUserStatusTypeId(userStatusTypeId);
    }
    try {
      if (pattern != null) {
        SecSignIdUseSearch.addSearchPatterns(pattern, userFieldNames, match);
      }
      if (mobilePhoneNrSet != null) {
    	  int sqlOperator = 2;
    	  if (!mobilePhoneNrSet.booleanValue()) {
    		  sqlOperator = 1;
    	  }
    	  match.addPatternCondition("mobilPhoneNr", sqlOperator);
      }
      if (sigImagesFilter != null) {
    	// query to check if the userId has SigImg or not
  		final SigImg relatedSigImg = new SigImg();
  		relatedSigImg.setUserIdId(Long.valueOf(1L));
  		final SigImg sigImg = new SigImg();
  		sigImg.setRelatedObject(relatedSigImg);
  		sigImg.setName("SigImg");
  		
  		switch (sigImagesFilter.intValue()) {
  		case 1:
  			match.addPatternCondition("userIdId", 13, sigImg);
  			break;
  		case 2:
  			sigImg.addSortAttributes(new String[]{"SigImg"});
  			sigImg.setFixed(Boolean.TRUE);
  			match.addPatternCondition("userIdId", 13, sigImg);
  			break;
  		case 3:
  			match.addPatternCondition("userIdId", 12, sigImg);
  			break;
  		case 4:
  			sigImg.addSortAttributes(new String[]{"SigImg"});
  			sigImg.setFixed(Boolean.TRUE);
  			match.addPatternCondition("userIdId", 12, sigImg);
  			break;
  		default:
  			break;
  		}
      }
    } catch (final Exception e) {
      throw new SecResultException("Could not create filter pattern for secsign id list: " + e.getMessage(), 500, e);
    }

    match.setSortOrder(sortField.trim() + ' ' + (ascending ? "ASC" : "DESC"));
    if (null != limitMaxLen) {
      long futureSize = limitMaxLen.longValue();
      if (null != limitMinIndex) {
        futureSize += limitMinIndex.longValue();
      }
      match.setMaxBoNr(futureSize);
      this.progressMax = futureSize;
    } else {
      this.progressMax = 100l;
    }
    this.progressValue = 0l;
    this.displayUrl = "Query database for matching SecSign IDs";
    long queryStart = System.currentTimeMillis();
    final List<AllSecSignIDUse> secSignIDs = secSignIdDao.findByExample(match, connection);
    Logger.logTrace("Found " + secSignIDs.size() + " SecSignIDs in database with filter " +
        filterLoggingBuilder + " in " + (System.currentTimeMillis() - queryStart) + "ms.");

    if (secSignIDs.isEmpty()) {
      return userList;
    }

    this.progressMax = secSignIDs.size();
    this.displayUrl = "Query database for number of matching SecSign IDs";

    long allRetDataSecSignIDEntry;
    if (null != limitMaxLen && limitMaxLen.longValue() <= secSignIDs.size()) {
      match.setMaxBoNr(0l);
      match.setSortOrder(null);
      try {
        allRetDataSecSignIDEntry = secSignIdDao.countBo(match, connection);
      } catch (final Exception e) {
        Logger.logException(e);
        allRetDataSecSignIDEntry = secSignIDs.size();
      }
      Logger.logTrace("The query for SecSignIDs has " + allRetDataSecSignIDEntry +
        " results but only the first " + limitMaxLen + " will be returned.");
    } else {
      allRetDataSecSignIDEntry = secSignIDs.size();
    }

    long startIndex = 0l;
    if (null != limitMinIndex) {
      if (limitMinIndex.longValue() > allRetDataSecSignIDEntry) {
        long pageSize = (limitMaxLen == null) ? DEFAULT_PAGE_SIZE : limitMaxLen.longValue();
        limitMinIndex = ((allRetDataSecSignIDEntry / pageSize) * pageSize);
      } else if (limitMinIndex.longValue() < 0l) {
        limitMinIndex = 0l;
      }
      startIndex = limitMinIndex.longValue();
    }

    long entryNr = 0l;
    long nrReturned = 0l;
    for (final AllSecSignIDUse secSignID : secSignIDs) {
      if (entryNr >= startIndex) {
        final String userName = secSignID.getUserName();
        this.progressValue += 1l;

        boolean foundInRaUserGroups = false;
        if (adminAccessOnly) {
          for (final GenericUserGroup adminUserGroup : raAdminUserGroups) {
            final DirectoryUserGroup directoryServiceGroup = userGroups.get(adminUserGroup.getReferenceId());
            if (null == directoryServiceGroup) {
              throw new SecResultException("Could not check if the matching local user '" + userName
                      + "', '" + secSignID.getEmailAddress() + " is member of the generic user group "
                      + adminUserGroup.getReferenceId()
                      + " since there is no directory service group for it.", 500);
            }
            
            if (directoryServiceGroup.checkMembership(userName, null, connection)) {
              foundInRaUserGroups = true;
              break;
            } 
          }
        }
        if (!foundInRaUserGroups && adminAccessOnly) {
          Logger.logTrace("The matching local user '" +
                  userName + "', '" + secSignID.getEmailAddress() +
                  "' is not member of any user group which the session user's registration authority" +
                  " admin group can access and will not be presented to him.");
        } else {
          this.displayUrl = "Create response for " + userName;
          final Map<String, Object> user = new HashMap<String, Object>();
          user.put("name", userName);

          final UserStatus status = new UserStatus();
          status.setUserStatusTypeId(secSignID.getUserStatusTypeId());
          user.put("status", renderUserStatus(status, context, connection, false));

          final Map<String, Object> profile = new HashMap<String, Object>();
          profile.put("firstname", secSignID.getFirstName());
          profile.put("lastname", secSignID.getLastName());
          profile.put("emailaddress", secSignID.getEmailAddress());
          profile.put("mobilphonenr", secSignID.getMobilPhoneNr());
          profile.put("datecreated", secSignID.getDateCreated());
          profile.put("lastlogindate", secSignID.getLastLoginDate());
          profile.put("useridid", secSignID.getUserIdId());
          if (secSignID.getLastLoginDate() != null) {
            profile.put("lastlogindatetime", secSignID.getLastLoginDate().getTime());
          } else {
            profile.put("lastlogindatetime", 0);
          }
          user.put("idprofile", profile);
          userList.put(userName.toLowerCase(), user);
          nrReturned++;
        }
      }
      entryNr++;
      if (entryNr % 200l == 0l) {
        Logger.logTrace("So far " + nrReturned + " SecSignIDs search results match the query.");
      }
    }

    if (isShadowAllowed(this.shadowPermission, context, connection)) {
      final UserStatusShadowDao statusShadowDao = new UserStatusShadowDao(context, getDbSettings());

      final List<UserStatusShadow> statusShadows = statusShadowDao.getShadowsByOrgId(orgId, connection);
      for (final UserStatusShadow statusShadow : statusShadows) {
        final SecSignID secSignId = statusShadow.getAffectedSecSignId();
        if (secSignId != null) {
          final Map<String, Object> user = (Map<String, Object>) userList.get(secSignId.getUserName().toLowerCase());
          if (user != null) {
            ((Map<String, Object>) user.get("status"))
                .put("shadow", renderUserStatusShadow(statusShadow, context, connection, false));
          }
        }
      }

      final List<SecSignIDShadow> secSignIdShadows = (new SecSignIDShadowDao(context, getDbSettings())).findByOrgId(orgId, connection);
      for (final SecSignIDShadow secSignIdShadow : secSignIdShadows) {
        final String secSignIdName = secSignIdShadow.getUserName();
        if (SoapUtils.isExactlyTrue(secSignIdShadow.getIsTestAccount())) {
          final Map<String, Object> user = (Map<String, Object>) userList.get(secSignIdName.toLowerCase());
          if (user != null) {
            user.put("shadow", renderSecSignIdShadow(secSignIdShadow));
          }
        }
      }
    }
    Logger.logTrace("Overall " + nrReturned + " SecSign IDs search results match the query.");

    if (shouldIncludePermissions()) {
      userList.put("overallResultCount", allRetDataSecSignIDEntry);
      userList.put("resultListMaxLen", limitMaxLen);
      userList.put("resultListStartIndex", limitMinIndex);
      final boolean updateStatus = this.permissionChecker.isPermitted("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", context, connection);
      final boolean canBlockStatus = updateStatus || this.permissionChecker.isPermitted("welroren.secsignid.rest.v1.SecSignId.blockSecSignID", context, connection);
      final boolean canUnblockStatus = updateStatus || this.permissionChecker.isPermitted("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID", context, connection);
      userList.put("blockSecSignID", canBlockStatus);
      userList.put("unblockSecSignID", canUnblockStatus);
    }
    final long time = System.currentTimeMillis() - start;
    Logger.logInfo("REST '" + getSimpleClassName() + "/getUserList' (" + allRetDataSecSignIDEntry + " secsignids) in " + time + " milliseconds processed.");
    return userList;
  }

  private final boolean isAccessibleByRaAdmin(final SecSignID secSignID, final Connection connection)
          throws SecSignerException, SQLException {
    Objects.requireNonNull(secSignID, "The SecSign ID to check for access by the registration authority admin is null.");
    
    // check if the userId is in an LDAP directory of the admin's registration authorities
    final Long orgId = this.getOrgId2();
    final SecSignIdUseSearch secSignIdDao = new SecSignIdUseSearch(RequestContext.getInstance(), getDbSettings());
    final AllSecSignIDUse match = new AllSecSignIDUse();
    match.setOrgId(orgId);
    match.setUserIdId(secSignID.getUserIdId());
    this.limitToRaLdapDirectories(match, connection);
    final long matchCount = secSignIdDao.countBo(match, connection);
    
    if (matchCount > 1) {
      throw new SecSignerException("Found " + matchCount + " SecSign IDs for userId " +
              secSignID.getUserIdId() + " to check for access by the registration authority admin" +
              " instead of 0 or 1.");
    }
    
    if (matchCount < 1) {
      Logger.logVerbose("The userId " + secSignID.getUserIdId() + " is not accessible by the registration" +
              " authority admin according to the database check.");
      return false;
    }
      
    // look up the user groups whose members the session user may administer
    final RegistAuthManager regAuthManager = new RegistAuthManager(RequestContext.getInstance(), getDbSettings());
    List<GenericUserGroup> userGroups;
    try {
      userGroups = regAuthManager.findUserGroupsForRegAuth(this.getSessionUserId(), this.getOrgId2(),
              this.permissionChecker, connection);
    } catch (final Exception e) {
      Logger.logException(e);
      throw new SecSignerException("Could not look up the usergroups for whose members the session user is allowed"
              + " to issue certificates: " + e.getMessage());
    }
    Logger.logVerbose("The session user is allowed to access members of the usergroups: " + userGroups);

    // check if user is a member of the relevant usergroups
    final Set<DirectoryUserGroup> directoryServiceGroups = DirectoryServiceManager.create(this.permissionChecker, this.getOrgId2())
            .enableAllServices()
            .getGenericGroups(connection, true);
    final Map<Long, DirectoryUserGroup> havingGroups = new HashMap<>();
    for (final DirectoryUserGroup directoryServiceGroup : directoryServiceGroups) {
      directoryServiceGroup.getReferenceId().ifPresent(
              (groupId) -> havingGroups.put(groupId, directoryServiceGroup));
    }
    boolean foundInRaUserGroups = false;

    for (final GenericUserGroup userGroup : userGroups) {
      final DirectoryUserGroup directoryServiceGroup = havingGroups.get(userGroup.getReferenceId());
      if (null == directoryServiceGroup) {
        throw new SecSignerException("Could not check if the SecSign ID '" +
                secSignID.getUserName() + "', is member of the generic user group "
                + userGroup.getReferenceId() + " since there is no directory service group for it.");
      }
            
      if (directoryServiceGroup.checkMembership(secSignID.getUserName(), null, connection)) {
        foundInRaUserGroups = true;
        break;
      } 
    }
    
    if (!foundInRaUserGroups) {
      Logger.logTrace("The SecSign ID '" +
              secSignID.getUserName() + "', ' is not member of any user group which the session user's registration authority" +
              " admin group can access.");
    } 
    return foundInRaUserGroups;
 }

  private final void limitToRaLdapDirectories(final AllSecSignIDUse match, final Connection connection) throws SecSignerException {
    final Long userId = this.getSessionUserId();
    Logger.logVerbose("Get only user's who came from the LDAP directories assigned to a registration authority"
            + " of whose administrator's usergroup the userId " + userId + " is member.");
    final Long orgId = this.getOrgId2();
    final DirectoryServiceManager directoryService = RequestContext.getInstance().getDirectoryServiceManager(orgId);
    final boolean withoutNested = false;
    final Set<DirectoryUserGroup> groupsOfUser = directoryService.getGroupsForUserId(userId, connection, withoutNested);
    final Set<Long> groupIds = new HashSet<>();
    
    for (final DirectoryUserGroup groupOfUser : groupsOfUser) {
      Logger.logTrace("RA LDAP search limit: The userId " + userId + " is member of the group " + groupOfUser + ".");
      if (groupOfUser.getReferenceId().isPresent()) {
        groupIds.add(groupOfUser.getReferenceId().get());
      } else {
        Logger.logError("RA LDAP search limit: The userId " + userId + " is member of the group " + groupOfUser + " which lacks a generic user group ID.");
      }
    }
    
    if (groupIds.isEmpty()) {
      groupIds.add(Long.valueOf(-1));
    }
    
    final RegistAuth regAuthMatch = new RegistAuth();
    try {
      regAuthMatch.addPatternCondition("adminUserGroupID", 12, groupIds);
    } catch (final BoException e) {
      Logger.logException(e);
      throw new SecSignerException("Cannot set pattern IN condition for "
              + "adminUserGroupID" + " to find smartcard profiles for userIdId '" + userId
              + "' in org with ID '" + orgId + "': " + e.getMessage(), e);
    }
    

    final RegistAuth registAuth = new RegistAuth();
    registAuth.setId(Long.valueOf(1l));
    regAuthMatch.setName("RegistAuth");
    regAuthMatch.setRelatedObject(registAuth);

    final RegAuthExtLdapDr regAuthExtLdapDr = new RegAuthExtLdapDr();
    try {
      regAuthExtLdapDr.addPatternCondition("REGISTAUTHID", 12, regAuthMatch);
    } catch (final BoException e) {
      Logger.logException(e);
      throw new SecSignerException("Cannot set pattern IN condition for registAuthId to find SecSign IDs in the"
              + " LDAP directories of the registration authorities in whose admin user groups the"
              + " userIdId '" + userId + "' in org with ID '" + orgId + " is member': " + e.getMessage(), e);
    }
    
    final RegAuthExtLdapDr extLdapDr = new RegAuthExtLdapDr();
    extLdapDr.setExtLdapDirId(Long.valueOf(1l));
    regAuthExtLdapDr.setName("RegAuthExtLdapDr");
    regAuthExtLdapDr.setRelatedObject(extLdapDr);
    try {
      match.addPatternCondition("extldapdirid", 12, regAuthExtLdapDr);
    } catch (final Exception e) {
      Logger.logException(e);
      throw new SecSignerException("Cannot set pattern IN condition for extldapdirid to find SecSign IDs in the"
              + " LDAP directories of the registration authorities in whose admin user groups the"
              + " userIdId '" + userId + "' in org with ID '" + orgId + " is member': " + e.getMessage(), e);
    }
  }
  
  

  private final Map<String, Object> getSecSignIdDetails(final String secSignId, final RequestContext context, final Connection connection)
      throws SQLException, SecResultException, SecSignerException {

    boolean canDisplaySecSignIdDetails = false;
    if (this.permissionChecker != null) {
      final boolean isOtherThanSessionUser = !secSignId.equalsIgnoreCase(this.permissionChecker.getSessionUserName());
      canDisplaySecSignIdDetails = !(isOtherThanSessionUser &&
              !this.permissionChecker.isPermitted("welroren.secsignid.rest.v1.SecSignId.getUserDetails", context, connection));
    }

    if (this.hasParameter("exist")) {
      boolean loggingInIsAllowed = false;
      if (this.permissionChecker == null) {
        loggingInIsAllowed = ((countSecSignIds(connection) < 1) && (this.countUsers(connection) < 1));
      }
      if (loggingInIsAllowed) {
        final Map<String, Object> ret = new HashMap<String, Object>();
        ret.put("secsignid", secSignId);
        ret.put("exist", Boolean.FALSE);
        return ret;
      }
      if (canDisplaySecSignIdDetails ||
              this.permissionChecker.isPermitted("welroren.secsignid.rest.v1.SecSignId.checkSecSignExists", context, connection)) {
      
        return this.getSecSignIdExistence(secSignId, context, connection);
      } else {
        throw new SecResultException("User is not allowed to check whether SecSign ID '" + secSignId + "' exists.", 403);
      }
    } else if (this.hasParameter("createqrcode")) {
      return this.getAppCreationQrCode(secSignId, this.getOrgIdOrDefault(), context, connection);
    } else if (this.hasParameter("totpallowed")) {
      return this.getTotpAllowed(secSignId, context, connection);
    }
    final SecSignID secSignIdBo = findSecSignId(secSignId, context, connection);
    final UserId userIdBo = findUserId(secSignIdBo.getUserIdId(), false, context, connection);
    if (userIdBo == null || !userIdBo.getOrgId().equals(this.getOrgId2())) {
      throw new SecResultException("No SecSign ID '" + secSignId + "'", 404);
    }
    return this.getUserDetails(secSignIdBo, context, connection);
  }

}
