package welroren.secsignersigg;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.SecSignIDUseType;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusShadow;

/**
 * Business logic for SecSignID use.
 */
public class SecSignIdUseBL extends BaseDao<SecSignIDUse>
{
  private final String[] statNames = { "How many New Ids created", "How many New Ids logged in",
      "How many Ids logged in", "How often logged in",
      "How many Login Mobile Clients", "How many Login Desktop Clients",
      "How many Visitor Mobile Clients", "How many Visitor Desktop Clients",
      "How many Logins by service type" };
  private final String[] columnNames = { "Date", "ID", "Service",
      "Browser Land", "Mobile Device Land" };
  private final String[] outcomeNames = { "Success", "Failed", "Deny", "Cancel",
      "Total (Auth Sessions created)" };
  private final String[] ipAddresses = { "Total", "203.0.113.1", "10.0.0.113",
      "203.0.113.2", "203.0.113.3", "203.0.113.4", "0.0.0.0",
      "203.0.113.5", "203.0.113.6", "203.0.113.7",
      "203-0-113-8-dynip.provider.example" };
  private final String[] serverNames = { "Total", "Portal", "Portal",
      "Portal(Test)", "Product website", "ID Server", "ID Server",
      "ID Server(Fallback)", "ID Server(Test)", "GoGridWest(Monitor)",
      "Dev.Hamburg(203.0.113.8)" };
  // Sorts server names by their first position in serverNames, other names as they are
  private final Comparator<String> serverNameComparator = (String o1,
      String o2) ->
  {
    // Each name is replaced by the string of its first index, so the key is compared as text:
    // index 10 sorts before index 2, and a name that is not in the array is compared by its own
    // text against the index strings.
    String firstKey = o1;
    for (int i = 0; i < serverNames.length; i++)
    {
      if (o1.equals(serverNames[i]))
      {
        // Duplicate names such as "Portal" or "ID Server" always map to their first index, so
        // equal names get equal keys.
        firstKey = Integer.toString(i);
        break;
      }
    }
    String secondKey = o2;
    for (int i = 0; i < serverNames.length; i++)
    {
      if (o2.equals(serverNames[i]))
      {
        secondKey = Integer.toString(i);
        break;
      }
    }
    return firstKey.compareTo(secondKey);
  };

  /**
   * Single-character string of the platform path separator, kept for building file paths.
   */
  private String fs = File.separatorChar + "";
  private String newLine = System.lineSeparator();
  /**
   * Substrings of a browser user agent that mark a request as coming from a crawler; matching is
   * case sensitive, which is why both "Bot@" and "bot@" are listed.
   */
  private final String botSignatures[] = new String[] { "360Spider",
      "AhrefsBot", "Baiduspider", "Googlebot", "bot.php", "YandexBot",
      "bingbot", "SiteLockSpider", "bot.htm", "panscient.com", "Crawlers",
      "/bots", "Bot@", "bot@" };

  public SecSignIdUseBL(RequestContext reqCtx, DaoConfig session)
  {
    super(reqCtx, session);
  }

  @Override
  protected SecSignIDUse createBo()
  {
    return new SecSignIDUse();
  }

  /**
   * Finds the last login use (use types 3 and 28) of a SecSign ID.
   * 
   * @param secSignIdIdId
   * @param serviceName
   * @param dbConn
   * @return The last login use or null if none is found. If the service
   *         address of the latest use matches the given service name, the
   *         older of the two latest uses is returned.
   */
  public SecSignIDUse findLastLoginUse(Long secSignIdIdId,
      String serviceName, Connection dbConn)
  {
    SecSignIDUse lastLoginUse = null;
    List<SecSignIDUse> lastLoginUses = null;
    // Attribute pattern applied to both use type patterns below
    SecSignIDUse secSignIdxPattern = new SecSignIDUse();
    secSignIdxPattern.setStartDate(new Date());
    secSignIdxPattern.setServiceStatedAddr("");
    secSignIdxPattern.setPluginName("");
    secSignIdxPattern.setServiceType("");
    secSignIdxPattern.setUseCount(0L);
    secSignIdxPattern.setSecSignIDUseTypeId(0L);

    try
    {
      SecSignIDUse secSignIdNotUseTypeOneEntryPattern = new SecSignIDUse();
      secSignIdNotUseTypeOneEntryPattern.setSecSignIdId(secSignIdIdId);
      secSignIdNotUseTypeOneEntryPattern.setSecSignIDUseTypeId(3L);
      secSignIdNotUseTypeOneEntryPattern.remove(secSignIdxPattern);

      SecSignIDUse secsignIdUseSetPattern = new SecSignIDUse();
      secsignIdUseSetPattern.setSecSignIdId(secSignIdIdId);
      secsignIdUseSetPattern.setSecSignIDUseTypeId(28L);
      secsignIdUseSetPattern.remove(secSignIdxPattern);

      // Search uses of both types, newest first, at most two entries
      secSignIdxPattern = new SecSignIDUse();
      secSignIdxPattern.removeLink(secSignIdNotUseTypeOneEntryPattern);
      secSignIdxPattern.removeLink(secsignIdUseSetPattern);
      secSignIdxPattern.setCode("dateCreated DESC");
      // Limits the result to two rows, enough to step back one use when the newest belongs to the
      // given service.
      secSignIdxPattern.setModifiedTime(2);

      lastLoginUses = findByExample(secSignIdxPattern, dbConn);
    }
    catch (Exception e)
    {
      Logger.logException(e);
    }
    if (lastLoginUses != null && !lastLoginUses.isEmpty())
    {
      if (serviceName != null)
      {
        // If the latest use belongs to the given service, return the older one
        SecSignIDUse latestServiceUse = lastLoginUses.get(0);
        if (Url.isSamePath(serviceName, latestServiceUse.getServiceStatedAddr()))
          lastLoginUse = lastLoginUses.get(lastLoginUses.size() - 1);
        else
          lastLoginUse = latestServiceUse;
      }
      else
        lastLoginUse = lastLoginUses.get(0);
    }

    return lastLoginUse;
  }

  /**
   * This method finds out the last SecSign ID use by useTypeID.
   * 
   * @param idUserXQualifier
   * @param useTypeId
   * @param dbConn
   * @return The last SecSign ID use of a given type id. Null if there is
   *         no use with the given type id.
   */
  public SecSignIDUse findLatestUseOfType(Long idUserXQualifier,
      int useTypeId, Connection dbConn) throws SQLException
  {
    SecSignIDUse lastRemovalUse = null;
    SecSignIDUse idUseXPattern = new SecSignIDUse();
    idUseXPattern.setSecSignIdId(idUserXQualifier);
    idUseXPattern.setSecSignIDUseTypeId(Long.valueOf(useTypeId));
    idUseXPattern.setCode("dateCreated DESC");
    // One row in descending creation order is the newest use of this type.
    idUseXPattern.setModifiedTime(1);
    List<SecSignIDUse> result = findByExample(idUseXPattern, dbConn);
    if (!result.isEmpty())
    {
      lastRemovalUse = result.get(0);
    }
    return lastRemovalUse;
  }

  /**
   * Finds out when the SecSign ID was used for the last time by a user.
   * 
   * @param secSignIdId
   * @param idUserIdId
   * @param dbConn
   * @return The Date when used the last time or null if the SecSign ID
   *         has never been used by the user.
   * @throws SQLException
   */
  public Date getLatestLoginDate(Long secSignIdId, Long idUserIdId,
      Connection dbConn) throws SQLException
  {
    SecSignIDUse secSignIdUseXPattern = new SecSignIDUse();
    secSignIdUseXPattern.setSecSignIdId(secSignIdId);
    // Only type 3 uses are checked here, and only those made with the given user's PIN.
    secSignIdUseXPattern.setSecSignIDUseTypeId(3L);
    secSignIdUseXPattern.setPinUserIdId(idUserIdId);
    secSignIdUseXPattern.setCode("dateCreated DESC");
    secSignIdUseXPattern.setModifiedTime(1);

    return getFirstDate(findByExample(secSignIdUseXPattern, dbConn));
  }

  /**
   * Counts the SAML and OIDC logins of a given SecSign ID.
   * 
   * @param secSignIdIdId
   * @param dbConn
   * @return The number of SAML and OIDC login uses.
   * @throws SQLException
   * @throws BoException
   */
  public long countSamlOidcLogins(Long secSignIdIdId, Connection dbConn)
      throws BoException, SQLException
  {
    Objects.requireNonNull(secSignIdIdId,
        "Cannot get number of SAML and OIDC logins. SecSignIdId is null");
    SecSignIDUse oidcUsePattern = new SecSignIDUse();
    oidcUsePattern.setSecSignIdId(secSignIdIdId);
    oidcUsePattern.setSecSignIDUseTypeId(28L);
    oidcUsePattern.setServiceType("OIDC");
    SecSignIDUse samlUsePattern = new SecSignIDUse();
    samlUsePattern.setSecSignIdId(secSignIdIdId);
    samlUsePattern.setSecSignIDUseTypeId(28L);
    samlUsePattern.setServiceType("SAML");
    // Linking both patterns into one merged pattern counts uses matching either service type, OIDC
    // or SAML.
    SecSignIDUse mergedUsePattern = new SecSignIDUse();
    mergedUsePattern.removeLink(oidcUsePattern);
    mergedUsePattern.removeLink(samlUsePattern);
    return countBo(mergedUsePattern, dbConn);
  }

  /**
   * Finds out the date when the SecSign ID was used for the last time,
   * leaving out use entries of certain use types.
   * 
   * @param secSignIdIdId
   * @param dbConn
   * @return The Date when used the last time or null if the SecSign ID
   *         has never been used.
   * @throws SQLException
   * @throws AttributeNotFoundException
   * @throws DisallowedAttributeException
   * @throws BoException
   */
  public Date getLatestUseDate(Long secSignIdIdId, Connection dbConn)
      throws SQLException, AttributeNotFoundException,
      DisallowedAttributeException, BoException
  {
    SecSignIDUse secSignIdUseXPattern = new SecSignIDUse();
    secSignIdUseXPattern.setSecSignIdId(secSignIdIdId);
    secSignIdUseXPattern.setCode("dateCreated DESC");
    secSignIdUseXPattern.setModifiedTime(1);

    // Exclude use entries of the following use types
    for (int nextUseType : new int[] { 7, 8, 9, 10, 13, 14, 17, 18, 19, 24, 34, 15, 16 })
    {
      SecSignIDUse useTypeExclusionPattern = new SecSignIDUse();
      useTypeExclusionPattern.addCondition("SecSignIDUseTypeId", 11, Long.valueOf(nextUseType));

      secSignIdUseXPattern.save(useTypeExclusionPattern);
    }

    return getFirstDate(findByExample(secSignIdUseXPattern, dbConn));
  }

  /**
   * Helper method to get the date from the first element of a list of use
   * entries.
   * 
   * @param usesDescendingLastUseDate
   * @return The date of the first element of a list of use entries or null
   *         if the list is empty.
   */
  private final Date getFirstDate(
      @NotNull List<SecSignIDUse> usesDescendingLastUseDate)
  {
    // The caller must pass a list in descending date order; the creation date of its head is taken
    // as the latest date.
    if (!usesDescendingLastUseDate.isEmpty())
      return usesDescendingLastUseDate.get(0).getDateCreated();
    return null;
  }

  /**
   * @return Always true.
   */
  public static boolean isEnabled()
  {
    return true;
  }

  /**
   * Locks secSignIDs for inactive users.
   * 
   * @param schedule The schedule running this process.
   * @throws SQLException
   * @throws SecSignerException
   * @throws BoException
   */
  public void lockInactiveUsers(OrgSchedule schedule,
      Connection dbConn)
      throws SecSignerException, SQLException, BoException
  {
    Long orgId = schedule.getOrgId();
    UserConfig userConfig = new UserConfigDao(context, session).findConfig(orgId, dbConn);
    if (userConfig != null)
    {
      Integer lockAfterInactive = userConfig.getLockAfterInactive();
      // Null, zero or a negative value means the org has inactivity locking turned off.
      if (lockAfterInactive != null && lockAfterInactive > 0)
      {
        // Only users whose status type is 1 are searched for locking.
        boolean active = true;
        // Cutoff is the configured number of days before now, for example 90 days gives now minus
        // 90 days.
        Date inactiveDate = DateUtils.daysFromNow(-1 * lockAfterInactive);
        long nrAffectedUsers = 0;
        Logger.logVerbose("Checking users of org '" + orgId
            + "' for inactivity of " + lockAfterInactive + " days (last login date before "
            + inactiveDate + ").");
        Set<Long> userIdIds = findInactiveUserIds(inactiveDate, userConfig, active, orgId,
            dbConn);
        if (!userIdIds.isEmpty())
        {
          // One timestamp is shared by all history entries written in this run.
          Date operationDate = new Date();
          UserStatusDao userStatusDao = new UserStatusDao(context, session);
          UserStatusShadowDao userStatusShadowDao = new UserStatusShadowDao(context, session);
          boolean autoUpdateUserStatus = new FourEyesPrincipalConfDao(context,
              session).isDataProcessActive(
                  "welroren.secsignid.rest.v1.SecSignId.lockInactiveSecSignIdAutomatically",
                  orgId, dbConn);
          for (Long nextUserIdId : userIdIds)
          {
            // Skip users who are already locked (2), have status 3, or have
            // status 1 with a status change after the inactive date.
            UserStatus currentUserStatus = userStatusDao.getLastUserStatus(dbConn, nextUserIdId);
            // Status 2 is the lock status set below, so users already in it are skipped and
            // running the schedule again does not count them twice.
            if (currentUserStatus.getUserStatusTypeId().longValue() != 2L
                && currentUserStatus.getUserStatusTypeId().longValue() != 3L
                && !(currentUserStatus.getUserStatusTypeId().longValue() == 1L
                    && currentUserStatus.getStatusChangeDate().after(inactiveDate)))
            {
              // When this data process is active, the lock is recorded only as a new user status
              // shadow entry; otherwise a lock request goes through changeUserStatus.
              if (autoUpdateUserStatus)
              {
                // Check if there is a history entry in userStatusShadow. If this is the case
                // delete all entries of the user.
                List<UserStatusShadow> userStatusShadowList = userStatusShadowDao
                    .getShadowsByUserIdAndOrg(nextUserIdId, orgId, dbConn);
                if (!userStatusShadowList.isEmpty())
                {
                  // Older shadow entries are deleted first so that each user keeps a single
                  // history entry.
                  userStatusShadowDao.deleteShadowsByUserIdAndOrg(nextUserIdId, orgId, dbConn);
                }

                // Write history entry to userStatusShadow
                UserStatusShadow newUserStatusShadow = userStatusShadowDao
                    .createShadow(currentUserStatus);
                newUserStatusShadow.setUserStatusTypeId(2L);
                newUserStatusShadow.setStatusDescription(
                    "Locked automatically as user is inactive");
                newUserStatusShadow.setShadowCreatedBy(nextUserIdId);
                newUserStatusShadow.setShadowDateCreated(operationDate);
                newUserStatusShadow.setShadowActionType(ActionType.ACTION_TYPE_2);
                newUserStatusShadow.setShadowOrgId(orgId);
                userStatusShadowDao.insert(newUserStatusShadow, dbConn);
              }
              else
              {
                // Send a user lock request instead of changing the status directly.
                UpdateUserStatusRequest updateUserStatusRequest = new UpdateUserStatusRequest();
                updateUserStatusRequest.setUserId(nextUserIdId);
                updateUserStatusRequest.setStatus(2);
                updateUserStatusRequest.setReason(
                    "Locked by SecPKI because of schedule '" + schedule.getServerProcess() + "'.");
                ArchiveSignatureResponse updateUserStatusResponse = userStatusDao
                    .changeUserStatus(updateUserStatusRequest, dbConn);
                // A non-zero status code is only logged; the user is still counted as affected.
                if (updateUserStatusResponse.getStatusCode() != 0)
                {
                  Logger.logVerbose(updateUserStatusResponse.getStatusMsg());
                }
              }
              ++nrAffectedUsers;
            }
          }
        }
        Logger.logVerbose("Locked " + nrAffectedUsers + " users out of " + userIdIds.size()
            + " users of org '" + orgId + "' for inactivity of " + lockAfterInactive + " days.");
      }
    }
    else
    {
      Logger.logTrace("Did not find a user config for org with ID '" + orgId
          + "'. Cannot check user accounts for inactivity.");
    }
  }

  /**
   * Deletes old SecSignIDUse entries of SecSignIDs of a given org which
   * are older than the number of days configured in the user config.
   * 
   * @param schedule
   * @param dbConn
   * @throws SecSignerException
   * @throws SQLException
   * @throws BoException
   */
  public void deleteOldUsageHistory(OrgSchedule schedule,
      Connection dbConn) throws SecSignerException, SQLException, BoException
  {
    Long orgId = schedule.getOrgId();
    UserConfig userConfig = new UserConfigDao(context, session).findConfig(orgId,
        dbConn);
    if (userConfig != null)
    {
      Long oldUsageHistoryDeletionDays = userConfig.getDltUsageHistOlder();
      if (oldUsageHistoryDeletionDays != null
          && oldUsageHistoryDeletionDays > 0)
      {
        // Used only to format the cutoff date in the log messages.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
            "dd MMM yyyy HH:mm:ss z");
        Date deletionDate = DateUtils
            .daysFromNow(-1 * oldUsageHistoryDeletionDays.intValue());
        Logger.logVerbose("Deleting SecSignIDUse history of org '" + orgId
            + "' which is older than " + dateFormat.format(deletionDate) + ".");
        SecSignID secSignIdPattern = new SecSignID();
        secSignIdPattern.setOrgId(orgId);
        SecSignIDUse secSignIdUsePattern = new SecSignIDUse();
        // Joins uses to SecSign IDs on secSignIdId so that only uses of this org's SecSign IDs are
        // deleted.
        secSignIdUsePattern.addRelation(secSignIdPattern,
            new String[] { "secSignIdId" },
            new String[] { "secSignIdId" });
        // Condition code 9 is applied with the cutoff date, in the same way as the "older than"
        // checks in findInactiveUserIds.
        secSignIdUsePattern.addCondition("DateCreated", 9, deletionDate);
        long nrDeleted = delete(secSignIdUsePattern, dbConn);
        Logger.logVerbose("Deleted " + nrDeleted
            + " SecSignIDUse entries of org '" + orgId + "' because they were older than "
            + dateFormat.format(deletionDate) + ".");
        if (nrDeleted > 0)
        {
          // The deletion is logged in the history only when at least one row was removed.
          new DataDeletionHistDao(context, session).logDeletion(1, nrDeleted,
              "Schedule SecSignIDUseBL.deleteUsageHistoryOfSecSignIDUsers", orgId,
              dbConn);
        }
      }
      else
      {
        Logger.logVerbose(
            "Did not delete any SecSignIDUse history because no time period is configured in the user config");
      }
    }
    else
    {
      Logger.logTrace("Did not find a user config for org with ID '" + orgId
          + "'. Cannot delete old SecSignIDUse history.");
    }
  }

  /**
   * Deletes the IdProfile data of users of a given org who were inactive for
   * a defined amount of days.
   * 
   * @param schedule
   * @param dbConn
   * @throws SecSignerException
   * @throws SQLException
   * @throws BoException
   */
  public void deleteInactiveProfileData(OrgSchedule schedule,
      Connection dbConn) throws SecSignerException, SQLException, BoException
  {
    Long orgId = schedule.getOrgId();
    UserConfig userConfig = new UserConfigDao(context, session).findConfig(orgId, dbConn);
    if (userConfig != null)
    {
      Integer delProfileAftrIna = userConfig.getDelProfileAftrIna();
      if (delProfileAftrIna != null && delProfileAftrIna > 0)
      {
        // Users of every status are included, unlike the locking process, which only searches
        // status type 1.
        boolean active = false;
        Date inactiveDate = DateUtils.daysFromNow(-1 * delProfileAftrIna);
        long nrAffectedUsers = 0;
        Logger.logVerbose("Checking users of org '" + orgId
            + "' for inactivity of " + delProfileAftrIna + " days to delete profile data (last use date before "
            + inactiveDate + ").");
        Set<Long> userIdIds = findInactiveUserIds(inactiveDate, userConfig, active, orgId,
            dbConn);
        if (!userIdIds.isEmpty())
        {
          IdProfile emptyIdProfilePattern;
          // The user IDs are processed in chunks
          for (Collection<Long> nextUserIdsPart : partitionIds(userIdIds))
          {
            // Set the nullable profile attributes to null and reset the verification flags
            emptyIdProfilePattern = new IdProfile();
            // Nullable profile attributes are written as null, and the three verification flags
            // are set to false.
            emptyIdProfilePattern.setUpdateNullAttributes(IdProfile.getNullableAttibutes());
            emptyIdProfilePattern.setEmailAddressVerifd(Boolean.FALSE);
            emptyIdProfilePattern.setMobilPhoneNrVerifd(Boolean.FALSE);
            emptyIdProfilePattern.setLandlineNrVerifd(Boolean.FALSE);
            IdProfile idProfileCondition2Pattern = new IdProfile();
            idProfileCondition2Pattern.addCondition("userIdId", 12, nextUserIdsPart);
            nrAffectedUsers += new IdProfileDao(context, session).update(emptyIdProfilePattern,
                idProfileCondition2Pattern, dbConn);
          }
        }
        Logger.logVerbose("Deleted profile data of " + nrAffectedUsers + " users of org '"
            + orgId + "' because the user was inactive since " + inactiveDate + ".");
      }

    }
    else
    {
      Logger.logTrace("Did not find a user config for org with ID '" + orgId
          + "'. Cannot check user accounts for inactivity to delete profile data.");
    }
  }

  /**
   * Finds the userIdIds of users of a given org who are inactive since the
   * given date according to the checks enabled in the user config.
   * 
   * @param lastUseOlderThan
   * @param userConfig
   * @param onlyActiveUsers
   * @param orgId
   * @param dbConn
   * @return The set of user ID IDs, empty if no check is enabled.
   * @throws SecSignerException
   * @throws SQLException
   */
  private final Set<Long> findInactiveUserIds(Date lastUseOlderThan, UserConfig userConfig,
      boolean onlyActiveUsers, Long orgId, Connection dbConn) throws SQLException, SecSignerException
  {
    // A cutoff in the future would mark users inactive who were used recently, so it is rejected.
    if (lastUseOlderThan == null)
      throw new SecSignerException("Could not get the SecSignID users which are inactive. The given "
          + "user inactive date is null.");
    else if (lastUseOlderThan.compareTo(new Date()) > 0)
      throw new SecSignerException("Could not get the SecSignID users which are inactive. The given "
          + "user inactive date is in the future (" + lastUseOlderThan + ").");

    boolean inactiveByBbs = SoapUtils.isTrue(userConfig.getInactiveByBBS());
    boolean inactiveByLogin = SoapUtils.isTrue(userConfig.getInactiveByLogin());
    boolean checkNullLastLogin = SoapUtils.isTrue(userConfig.getCheckNullLastLogin());
    boolean inactiveByNoDevice = SoapUtils.isTrue(userConfig.getInactiveByNoDevice());
    // Each enabled check adds user IDs to one shared set; when no check is enabled the result is
    // an empty set.
    if (inactiveByBbs || inactiveByLogin || checkNullLastLogin || inactiveByNoDevice)
    {
      SecSignIdUseSearch secSignIdUseSearchObj = new SecSignIdUseSearch(
          context, session);
      SecSignIdBL secSignIdBl = new SecSignIdBL(context, session);
      // Stays null when the login check did not run, so the null-last-login check knows it has to
      // run the search itself.
      List<AllSecSignIDUse> allSecSignIdUseEntries = null;
      // Collects the user IDs of all enabled checks without duplicates
      Set<Long> useridsToDisable = new HashSet<Long>();

      if (inactiveByLogin)
      {
        try
        {
          // Get all users where last login date is set and is older than the given date.
          AllSecSignIDUse lastLoginDateOlderThanPattern = new AllSecSignIDUse();
          lastLoginDateOlderThanPattern.setOrgId(orgId);
          lastLoginDateOlderThanPattern.addCondition("LastLoginDate", 9, lastUseOlderThan);
          if (onlyActiveUsers)
            lastLoginDateOlderThanPattern.setUserStatusTypeId(1L);
          List<AllSecSignIDUse> allSecSignIdUseLastLoginOlderThan = secSignIdUseSearchObj.findByExample(
              lastLoginDateOlderThanPattern, dbConn);
          if (!allSecSignIdUseLastLoginOlderThan.isEmpty())
          {
            useridsToDisable.addAll(allSecSignIdUseLastLoginOlderThan.stream().map(
                AllSecSignIDUse::getUserIdId).collect(Collectors.toSet()));
          }
          // Add the user IDs of users where login date is not set and who were created
          // before the given date, unless one of their SecSign IDs was used since then.
          AllSecSignIDUse nullLastLoginDatePattern = new AllSecSignIDUse();
          nullLastLoginDatePattern.setOrgId(orgId);
          // A condition on LastLoginDate with operator code 1 and no value, together with creation
          // before the cutoff, selects users who never logged in.
          nullLastLoginDatePattern.addSort("LastLoginDate", 1);
          nullLastLoginDatePattern.addCondition("DateCreated", 9, lastUseOlderThan);
          if (onlyActiveUsers)
            nullLastLoginDatePattern.setUserStatusTypeId(1L);
          allSecSignIdUseEntries = secSignIdUseSearchObj.findByExample(
              nullLastLoginDatePattern, dbConn);
          final Set<Long> tempUserIdsInactiveByLogin = new HashSet<Long>();
          if (CollectionUtils.isNotEmpty(allSecSignIdUseEntries))
          {
            tempUserIdsInactiveByLogin.addAll(allSecSignIdUseEntries.stream().map(
                AllSecSignIDUse::getUserIdId).collect(Collectors.toSet()));
          }
          List<SecSignID> secSignIdsOfPotentiallyInactiveUsers = secSignIdBl
              .getSecSignIdsForUserIdIds(tempUserIdsInactiveByLogin, true, dbConn);
          if (!secSignIdsOfPotentiallyInactiveUsers.isEmpty())
          {
            // Check if one of the SecSign IDs of these users has a login use since the given date.
            final Map<Long, SecSignID> secSignIdMapByIdId = secSignIdsOfPotentiallyInactiveUsers.stream().collect(
                Collectors.toMap(BusinessObject::getId, Function.identity()));
            for (SecSignIDUse nextUse : findUsesByTypes(secSignIdMapByIdId.keySet().toArray(
                new Long[0]), SecSignIdUseTypeBL.loginUseTypeIds, lastUseOlderThan, dbConn))
            {
              if (nextUse.getSecSignIdId() != null)
              {
                // One of the user's SecSign IDs has been used since the given date,
                // so the user is not inactive.
                SecSignID secsignId = secSignIdMapByIdId.get(nextUse.getSecSignIdId());
                if (secsignId != null)
                {
                  // Removing the user once is enough; a user with several SecSign IDs is removed
                  // by the first recent use.
                  tempUserIdsInactiveByLogin.remove(secsignId.getUserIdId());
                }
              }
            }
          }
          useridsToDisable.addAll(tempUserIdsInactiveByLogin);
        }
        catch (BoException e)
        {
          throw new SecSignerException("Could not set lastlogindate in AllSecSignIDUse pattern: "
              + e.getMessage(), e);
        }
      }

      if (checkNullLastLogin)
      {
        try
        {
          // Reuse the result of the search above if it was already done.
          if (allSecSignIdUseEntries == null)
          {
            AllSecSignIDUse nullLastLoginDatePattern = new AllSecSignIDUse();
            nullLastLoginDatePattern.setOrgId(orgId);
            nullLastLoginDatePattern.addSort("LastLoginDate", 1);
            nullLastLoginDatePattern.addCondition("DateCreated", 9, lastUseOlderThan);
            if (onlyActiveUsers)
              nullLastLoginDatePattern.setUserStatusTypeId(1L);
            allSecSignIdUseEntries = secSignIdUseSearchObj.findByExample(
                nullLastLoginDatePattern, dbConn);
          }

          final Set<Long> tempUserIdsNullcheckLastLogin = new HashSet<Long>();
          if (!allSecSignIdUseEntries.isEmpty())
          {
            tempUserIdsNullcheckLastLogin.addAll(allSecSignIdUseEntries.stream().map(
                AllSecSignIDUse::getUserIdId).collect(Collectors.toSet()));
          }
          List<SecSignID> secSignIdsOfPotentiallyInactiveUsers = secSignIdBl
              .getSecSignIdsForUserIdIds(tempUserIdsNullcheckLastLogin, true, dbConn);
          if (!secSignIdsOfPotentiallyInactiveUsers.isEmpty())
          {
            // Check if one of the SecSign IDs of these users has any login use.
            final Map<Long, SecSignID> secSignIdMapByIdId = secSignIdsOfPotentiallyInactiveUsers.stream().collect(
                Collectors.toMap(BusinessObject::getId, Function.identity()));
            for (SecSignIDUse nextUse : findUsesByTypes(secSignIdMapByIdId.keySet().toArray(
                new Long[0]), SecSignIdUseTypeBL.loginUseTypeIds, null, dbConn))
            {
              if (nextUse.getSecSignIdId() != null)
              {
                // One of the user's SecSign IDs has a login use, so the user is not inactive.
                SecSignID secsignId = secSignIdMapByIdId.get(nextUse.getSecSignIdId());
                if (secsignId != null)
                {
                  tempUserIdsNullcheckLastLogin.remove(secsignId.getUserIdId());
                }
              }
            }
          }
          useridsToDisable.addAll(tempUserIdsNullcheckLastLogin);
        }
        catch (BoException e)
        {
          throw new SecSignerException("Could not set lastlogindate in AllSecSignIDUse pattern: "
              + e.getMessage(), e);
        }
      }

      if (inactiveByNoDevice)
      {
        // Find SecSign IDs created before the given date which have no mobile device entries.
        MobileDevice normalDevicesPattern = new MobileDevice();
        // The attribute set here is removed from the device pattern, leaving a pattern for a
        // subquery on MobileDevice; it is used below with operator code 13.
        normalDevicesPattern.setSecSignIdId(1L);
        MobileDevice normalDeviceIdsPattern = new MobileDevice();
        normalDeviceIdsPattern.remove(normalDevicesPattern);
        normalDeviceIdsPattern.setName("MobileDevice");
        SecSignID secSignIdPattern = new SecSignID();
        secSignIdPattern.setName("SecSignID");
        secSignIdPattern.setOrgId(orgId);
        try
        {
          secSignIdPattern.addCondition("DateCreated", 9, lastUseOlderThan);
        }
        catch (BoException e)
        {
          throw new SecSignerException("Could not set DateCreated in SecSignID pattern: "
              + e.getMessage(), e);
        }
        try
        {
          secSignIdPattern.addCondition("SecSignIdId", 13, normalDeviceIdsPattern);
        }
        catch (BoException e)
        {
          throw new SecSignerException("Could not set SecSignIdId in SecSignID pattern: " + e.getMessage(), e);
        }
        List<SecSignID> secSignIdsWoNormalDevice = secSignIdBl.findByExample(
            secSignIdPattern, dbConn);
        if (!secSignIdsWoNormalDevice.isEmpty())
        {
          useridsToDisable.addAll(secSignIdsWoNormalDevice.stream().map(
              SecSignID::getUserIdId).collect(Collectors.toSet()));
        }
      }

      if (inactiveByBbs)
      {
        String bbsUrl = context.getSettings().getBbsUrl1();
        String bbsPath = context.getSettings().getBbsPath();
        // Without both a BBS URL and a BBS path this check is skipped silently.
        if (StringUtil.isNotEmpty(bbsUrl) && StringUtil.isNotEmpty(bbsPath))
        {
          // Find users with reset password whose bbsExportDate2 is older than the given date.
          IdProfile nestedIdProfilePattern = new IdProfile();
          // The nested select lists only userIdId, so the outer IN condition compares user IDs.
          nestedIdProfilePattern.setUserIdId(1L);
          IdProfile idProfilePattern = new IdProfile();
          idProfilePattern.remove(nestedIdProfilePattern);
          idProfilePattern.setTableNameForNestedSelect("IdProfile");
          try
          {
            idProfilePattern.addCondition("bbsExportDate2", 9, lastUseOlderThan);
          }
          catch (BoException e)
          {
            throw new SecSignerException("Could not set bbsExportDate2 in IdProfile pattern: " + e.getMessage(), e);
          }
          SecSignID secSignIdPattern = new SecSignID();
          secSignIdPattern.setName("SecSignID");
          // Only SecSign IDs with the reset password flag set are included.
          secSignIdPattern.setResetPassword(Boolean.TRUE);
          try
          {
            secSignIdPattern.addCondition("userIdId", 12, idProfilePattern);
          }
          catch (BoException e)
          {
            throw new SecSignerException("Could not set SecSignIdId in SecSignID pattern: " + e.getMessage(), e);
          }
          List<SecSignID> secSignIdsWithResetterWithBbsExpDate = secSignIdBl.findByExample(
              secSignIdPattern, dbConn);
          if (!secSignIdsWithResetterWithBbsExpDate.isEmpty())
          {
            useridsToDisable.addAll(secSignIdsWithResetterWithBbsExpDate.stream().map(
                SecSignID::getUserIdId).collect(Collectors.toSet()));
          }
        }
      }

      return useridsToDisable;
    }
    return Collections.emptySet();
  }

  @Override
  public void saveBoWith(BusinessObject businessObject, String fieldChanges, String[] clazz,
      String[] keyColumnValues, boolean forceInsert, Connection dbConn)
      throws ServiceException, LengthLimitException, SQLException
  {
    // Only SecSignIDUse entries are inserted, and only if their use type is to be saved.
    if (businessObject instanceof SecSignIDUse)
    {
      Long useType = ((SecSignIDUse) businessObject).getSecSignIDUseTypeId();
      SecSignIDUseType useTypeEntity = new SecSignIdUseTypeBL(context, session).getById(
          useType, dbConn);

      // getSaveActive is unboxed, so a null flag throws NullPointerException.
      if (useTypeEntity.getSaveActive())
        super.saveBoWith(businessObject, fieldChanges, clazz, keyColumnValues, forceInsert, dbConn);
    }
  }

  /**
   * Returns all SecSignIDUse entries of the given SecSignID for all
   * possible SecSignID use types.
   * 
   * @param secSignIDID
   * @param date
   * @param dbConn
   * @return The list of use entries or an empty list.
   * @throws SQLException
   * @throws SecSignerException
   */
  public List<SecSignIDUse> findUsesOfAllTypes(Long secSignIDID, Date date,
      Connection dbConn) throws SQLException, SecSignerException
  {
    List<SecSignIDUse> uses = null;
    // Every login and other use type is searched, so the result covers all types of uses from the
    // given date on.
    int[] useTypeIds = IntStream.concat(IntStream.of(SecSignIdUseTypeBL.loginUseTypeIds),
        IntStream.of(SecSignIdUseTypeBL.otherUseTypeIds)).toArray();
    uses = findUsesByTypes(new Long[] { secSignIDID }, useTypeIds,
        date, dbConn);
    return uses;
  }

  /**
   * Returns the uses for the given SecSignID and type from a given date on.
   * 
   * @param secSignIDIDs
   * @param useTypeIds
   * @param sinceDate
   * @param dbConn
   * @return The list of use entries or an empty list.
   * @throws SQLException
   * @throws SecSignerException
   */
  private final List<SecSignIDUse> findUsesByTypes(Long[] secSignIDIDs,
      int[] useTypeIds, Date sinceDate, Connection dbConn)
      throws SQLException, SecSignerException
  {
    List<SecSignIDUse> uses = null;
    // Empty arrays are rejected because the pattern would otherwise have no SecSign ID or use type
    // condition.
    if (secSignIDIDs == null || secSignIDIDs.length < 1)
    {
      throw new SecSignerException(
          "Cannot get SecSignIDUse entries for use types. "
              + "SecSignID is null or empty.");
    }
    if (useTypeIds == null || useTypeIds.length < 1)
    {
      throw new SecSignerException(
          "Cannot get SecSignIDUse entries for use types. "
              + "Use type array is null or empty.");
    }
    SecSignIDUse mergedSetSecSignIDUsePattern = new SecSignIDUse();
    // One pattern per use type is linked into the merged pattern, so a use of any of the listed
    // types matches.
    for (int currentUseTypeId : useTypeIds)
    {
      SecSignIDUse secSignIDUsePattern = new SecSignIDUse();

      // Either directly set the SecSign ID ID or prepare an IN pattern
      if (secSignIDIDs.length == 1)
      {
        secSignIDUsePattern.setSecSignIdId(secSignIDIDs[0]);
      }
      else
      {
        try
        {
          secSignIDUsePattern.addCondition(
              "secSignIdId", 12,
              Arrays.asList(secSignIDIDs));
        }
        catch (BoException e)
        {
          throw new SecSignerException(
              "Cannot set IN pattern for secSignIdId: " + e.getMessage(), e);
        }
      }

      // set current use type ID
      secSignIDUsePattern.setSecSignIDUseTypeId(Long.valueOf(currentUseTypeId));
      if (sinceDate != null)
      {
        try
        {
          // Operator code 7 is logged as greater or equal; if it cannot be set, the search runs
          // without a date limit instead of failing.
          secSignIDUsePattern.addCondition("dateCreated",
              7, sinceDate);
        }
        catch (BoException e)
        {
          Logger.logExceptionWithMessage(e,
              "Cannot set GREATER_OR_EQUAL pattern for dateCreated.");
        }
      }

      // Ignore following attributes of SecSignIDUse for searches
      SecSignIDUse nullUsePattern = new SecSignIDUse();
      nullUsePattern.setSecSignIdId(1L);
      nullUsePattern.setUseCount(1L);
      nullUsePattern.setSecSignIDUseTypeId(1L);
      nullUsePattern.setPluginName("");
      nullUsePattern.setServiceType("");
      nullUsePattern.setServiceStatedAddr("");
      nullUsePattern.setBrowserUserAgent("");
      nullUsePattern.setStartDate(new Date());
      // resetState runs after the setters, leaving these attributes in the pattern that is removed
      // below.
      nullUsePattern.resetState();

      try
      {
        // The attributes set on nullUsePattern are removed from the search pattern, so only the
        // conditions added above filter the search.
        secSignIDUsePattern.remove(nullUsePattern);
        mergedSetSecSignIDUsePattern.removeLink(secSignIDUsePattern);
      }
      catch (BoException e)
      {
        Logger.logException(e);
        throw new SQLException(e.getMessage());
      }
    }
    uses = findByExample(mergedSetSecSignIDUsePattern, dbConn);
    return uses;
  }

  /**
   * Writes the use of a SecSign ID to its use history; a use without a date gets the current date.
   */
  public void logUse(SecSignIDUse use, Connection dbConn)
      throws SecSignerException, SQLException, BoException
  {
    if (use.getDateCreated() == null)
    {
      use.setDateCreated(new Date());
    }
    insert(use, dbConn);
  }
}
