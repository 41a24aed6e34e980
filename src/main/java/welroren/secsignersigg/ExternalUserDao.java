/*
 * Stores and looks up an org's external users, identifying each by the hex SHA-256 hash of the
 * lowercased logon name. Lookups and saves both go through hashEmailAddress and then
 * findByEmailHash, which treats more than one row for the same org and hash as an error. A save
 * either inserts a new row or updates the matching row by its ID; the anonymized variant stores
 * only the org, the hash and the dates. Retention methods clear personal columns with updates and
 * keep the rows. All queries are built as example patterns and passed to the inherited BaseDao
 * methods.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import welroren.bo.OrgSchedule;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.UserConfig;

public class ExternalUserDao
extends BaseDao<ExternalUser>
{
  /**
   * Columns that deleteUserData and deleteUserDataById keep. They are filtered out of the update
   * pattern's selected attributes, so the org link, the hash and both dates survive the wipe.
   */
  private static final List<String>       excludedAttributes     = Collections
      .unmodifiableList(Arrays.asList("orgId", "emailAddressSha256", "dateUsed",
          "dateCreated"));


  /**
   * Personal columns that are set to null when a user is anonymized, both in saveAnonymized and in
   * deleteInactiveUsers. Any column not listed here keeps its stored value in those updates.
   */
  private static final String[]           anonymizedAttributes    = new String[] {"emailAddress", "mobilePhoneNr",
      "title", "firstName", "lastName"};

  public ExternalUserDao(RequestContext context, DaoConfig session)
  {
    super(context, session);
  }

  /*
   * (non-Javadoc)
   * @see welroren.secsignersigg.BusinessLogic#createBo()
   */
  @Override
  protected ExternalUser createBo()
  {
    return new ExternalUser();
  }

  /**
   * Only reads the licence flag and logs when it is off. It starts nothing itself, and callers are
   * expected to skip the deletion run when it returns false.
   */
  public boolean isDeletionEnabled()
  {
    boolean isDeletingEnabled = context.getLicence().isExtUserDataDeletionEnabled();

    if (!isDeletingEnabled)
    {
      Logger.logInfo("External user data deletion thread not started, because it is disabled in the licence.");
    }

    return isDeletingEnabled;
  }

  /**
   * Anonymizes all external users of the schedule's org which haven't been used for the configured
   * number of days. The row itself is kept, only the personal data is set to null.
   * @param schedule
   * @param conn
   * @throws SecSignerException
   * @throws SQLException
   * @throws BoException
   */
  public void deleteInactiveUsers(OrgSchedule schedule, Connection conn)
      throws SecSignerException,
      SQLException,
      BoException
  {
    Long orgId = schedule.getOrgId();
    UserConfigDao cfgService = new UserConfigDao(context, session);
    UserConfig config = cfgService.loadConfig(orgId, false, conn);
    // -1 is a sentinel meaning disabled. It stays in place when there is no config or no
    // configured value, and then the guard below skips the whole method, as it also does for 0.
    int inactiveInDays = -1;

    if (config != null && config.getDelExtUserAftrIna() != null)
      inactiveInDays = config.getDelExtUserAftrIna();

    if (inactiveInDays > 0)
    {
      // Cutoff moved into the past by the configured number of days. For example, 30 yields the
      // moment 30 days before now, and users whose dateUsed falls on the wrong side of that cutoff
      // are anonymized.
      Date lastUsedBefore = DateUtils.daysFromNow(-inactiveInDays);

      Logger.logVerbose("Checking external users of org '" + orgId + "' for inactivity of " + inactiveInDays + " days (last use date before "
          + lastUsedBefore + ").");

      ExternalUser wherePattern = new ExternalUser();
      wherePattern.setOrgId(orgId);
      wherePattern.addCondition("dateUsed", 9, lastUsedBefore);

      ExternalUser updatePattern = new ExternalUser();
      // The update pattern carries no values, only the list of columns to null. The rows therefore
      // stay in place with the hash and dates intact, and the returned count is the number of rows
      // changed.
      updatePattern.setUpdateNullAttributes(anonymizedAttributes);

      long userNr = updateBo(updatePattern, wherePattern, conn);
      Logger.logVerbose("Deleted " + userNr + " external user data entries in org '" + orgId + "' for inactivity of " + inactiveInDays + " days.");
    }
  }

  private static String hashEmailAddress(String externalUserName)
      throws SecSignerException
  {
    if (StringUtil.isNullOrEmpty(externalUserName))
      throw new SecSignerException("Cannot encode external user name. External username is null.");

    // Lowercasing before hashing makes "A@x" and "a@x" produce the same hash. It is the only
    // normalization applied, so surrounding whitespace still changes the hash.
    String externalUserLcase = externalUserName.toLowerCase();
    Sha256Digest dig = new Sha256Digest();
    dig.update(externalUserLcase.getBytes(StandardCharsets.UTF_8));
    // Returns the 32-byte digest as hex text, which is the form stored in emailAddressSha256 and
    // matched by findByEmailHash.
    return HexUtil.toHex(dig.doFinal());
  }

  public ExternalUser getExternalUser(String externalUserName, Long orgId, Connection conn)
      throws SecSignerException,
      SQLException
  {
    if (StringUtil.isNullOrEmpty(externalUserName))
    {
      throw new SecSignerException("Cannot get external user. External username is null.");
    }
    if (orgId == null)
    {
      throw new SecSignerException("Cannot get external user. OrgId is null.");
    }

    // The name itself is never queried. Lookups depend only on the hash, so rows whose e-mail
    // column was nulled by anonymization are still found.
    String hashString = hashEmailAddress(externalUserName);

    // Returns null when the org has no row for this name.
    return findByEmailHash(hashString, orgId, conn);
  }

  private final ExternalUser findByEmailHash(String emailHash, Long orgId, Connection conn)
      throws SecSignerException,
      SQLException
  {
    if (StringUtil.isNullOrEmpty(emailHash))
    {
      throw new SecSignerException("Cannot get external user. External username hash is null.");
    }
    if (orgId == null)
    {
      throw new SecSignerException("Cannot get external user. OrgId is null.");
    }

    ExternalUser wherePatternForHashSelect = new ExternalUser();
    wherePatternForHashSelect.setOrgId(orgId);
    wherePatternForHashSelect.setEmailAddressSha256(emailHash);

    // Matches on org and hash together, so the same address can have a separate row in each org.
    List<ExternalUser> userFromDb = findByExample(wherePatternForHashSelect, conn);

    if (userFromDb.isEmpty())
    {
      return null;
    }
    // More than one row for the same org and hash breaks the uniqueness that the save paths rely
    // on. It is reported as an error rather than resolved by picking one of the rows.
    if (userFromDb.size() > 1)
    {
      throw new SecSignerException("Found " + userFromDb.size() + " entries in ExternalUser for irg with ID '" + orgId + "' and hash " + emailHash
          + ". Must be exactly 1.");
    }

    return userFromDb.get(0);
  }


  public List<ExternalUser> findByOrgId(Long orgId, Connection conn)
      throws SQLException,
      SecSignerException
  {
    if (orgId == null)
    {
      throw new SecSignerException("Cannot get external user. OrgId is null.");
    }

    ExternalUser selectPattern = new ExternalUser();
    selectPattern.setOrgId(orgId);


    return findByExample(selectPattern, conn);
  }

  public List<ExternalUser> findByIds(Collection<Long> externalUserIds, Long orgId, Connection conn)
      throws SecSignerException,
      SQLException
  {
    if (orgId == null)
    {
      throw new SecSignerException("Cannot get external user. OrgId is null.");
    }

    // A null or empty ID collection returns an immutable empty list without querying, so an empty
    // IN-style condition is never built.
    if (CollectionUtils.isEmpty(externalUserIds))
    {
      return Collections.emptyList();
    }

    ExternalUser selectPattern = new ExternalUser();
    selectPattern.setOrgId(orgId);
    try
    {
      // The condition code 12 takes the whole collection as its value, restricting the rows to the
      // given IDs within the org.
      selectPattern.addCondition("externalUserId", 12, externalUserIds);
    }
    catch (BoException ex)
    {
      throw new SecSignerException("Cannot set pattern condition for collection of external user ids.", ex);
    }

    return findByExample(selectPattern, conn);
  }

  public long countActiveLastYear(Connection conn)
      throws SecSignerException,
      SQLException
  {
    GregorianCalendar gc = new GregorianCalendar();
    gc.setTime(new Date());
    // Subtracts one calendar year from the current time, keeping the same time of day, and uses
    // that as the cutoff for countActiveSince.
    gc.add(Calendar.YEAR, -1);

    return countActiveSince(gc.getTime(), conn);
  }

  public long countAll(Connection conn)
      throws SQLException
  {
    return countAll(conn);
  }

  public long countActiveSince(Date activeSince, Connection conn)
      throws SecSignerException,
      SQLException
  {
    if (activeSince == null)
    {
      throw new SecSignerException("Cannot get number of external user active since. Active since date is null.");
    }

    // Unlike the org-scoped lookups, no orgId is set on this pattern, so the count covers the rows
    // of every org.
    ExternalUser selectPattern = new ExternalUser();

    try
    {
      selectPattern.addCondition("dateUsed", 7, activeSince);
    }
    catch (BoException e)
    {
      throw new SecSignerException("Cannot set pattern condition greater or equal for dateUsed: " + e.getMessage(), e);
    }

    return countBo(selectPattern, conn);
  }

  public ExternalUser saveExternalUser(String logonName, boolean isAnonymized, Long orgId, Connection conn)
      throws SecSignerException,
      SQLException
  {
    // Passes null for every detail. On the non-anonymized path this means a matching existing user
    // has those columns cleared by upsertUser.
    return saveExternalUserDetails(logonName, null, null, null, null, null, isAnonymized, orgId, conn);
  }

  public ExternalUser saveExternalUserDetails(String logonName, String mobilePhoneNumber, String title, String firstName, String lastName,
      String userLanguage, boolean isAnonymized, Long orgId, Connection conn)
      throws SecSignerException,
      SQLException
  {
    // When isAnonymized is true, every detail argument is ignored and only the hash and the dates
    // are written.
    if (isAnonymized)
    {
      return saveAnonymized(logonName, orgId, conn);
    }

    return upsertUser(logonName, mobilePhoneNumber, title, firstName, lastName, userLanguage, orgId, conn);
  }

  private final ExternalUser saveAnonymized(String externalUserName, Long orgId, Connection conn)
      throws SecSignerException,
      SQLException
  {
    if (StringUtil.isNullOrEmpty(externalUserName))
    {
      throw new SecSignerException("Cannot insert or update external user anonymized. External username is null.");
    }
    if (orgId == null)
    {
      throw new SecSignerException("Cannot insert or update external user anonymized. OrgId is null.");
    }

    Date nowDate = new Date();

    String hashString = hashEmailAddress(externalUserName);

    // An existing row decides between insert and update. A row first stored in full is stripped of
    // its personal data on its next anonymized save.
    ExternalUser matchingUser = findByEmailHash(hashString, orgId, conn);

    // external user not in db yet insert new entry
    if (matchingUser == null)
    {
      ExternalUser insertExternalUser = new ExternalUser();
      insertExternalUser.setOrgId(orgId);
      insertExternalUser.setEmailAddressSha256(hashString);
      insertExternalUser.setDateCreated(nowDate);
      insertExternalUser.setDateUsed(nowDate);
      try
      {
        // The inserted object is returned as built, with whatever save assigns to it.
        save(insertExternalUser, conn);
        return insertExternalUser;
      }
      catch (BoException ex)
      {
        throw new SecSignerException("Cannot insert new external user with hash '" + hashString + "': " + ex.getMessage(), ex);
      }
    }
    // external user exists in database -> update
    else
    {
      ExternalUser wherePattern = new ExternalUser();
      wherePattern.setId(matchingUser.getId());
      ExternalUser matchingUserUpdate = new ExternalUser();
      matchingUserUpdate.setDateUsed(nowDate);
      // Sets dateUsed to now and nulls the personal columns in a single update limited to the
      // matching row's ID.
      matchingUserUpdate.setUpdateNullAttributes(anonymizedAttributes);
      try
      {
        updateBo(matchingUserUpdate, wherePattern, conn);
      }
      catch (BoException ex)
      {
        throw new SecSignerException("Cannot update new external user with hash '" + hashString + "': " + ex.getMessage(), ex);
      }

      // returns the update pattern carrying the ID of the existing entry
      matchingUserUpdate.setId(matchingUser.getId());
      // The caller receives only the ID and dateUsed. The other fields of the returned object are
      // unset, whatever is stored in the database.
      return matchingUserUpdate;
    }
  }


  private final ExternalUser upsertUser(String externalUserName, String mobilePhoneNumberFromCert, String title, String firstName, String lastName,
      String userLanguage, Long orgId, Connection conn)
      throws SecSignerException,
      SQLException
  {
    if (StringUtil.isNullOrEmpty(externalUserName))
    {
      throw new SecSignerException("Cannot insert or update external user. External username is null.");
    }
    if (orgId == null)
    {
      throw new SecSignerException("Cannot insert or update external user. OrgId is null.");
    }

    Date nowDate = new Date();

    // The stored e-mail address is always lowercased, matching the normalization inside
    // hashEmailAddress. The hash itself is computed from the original argument, which gives the
    // same result.
    String externalUserNameLower = externalUserName.toLowerCase();

    String hashString = hashEmailAddress(externalUserName);

    ExternalUser matchingUser = findByEmailHash(hashString, orgId, conn);

    // external user not in db yet insert new entry
    if (matchingUser == null)
    {
      ExternalUser insertExternalUser = new ExternalUser();
      insertExternalUser.setOrgId(orgId);
      insertExternalUser.setEmailAddress(externalUserNameLower);
      insertExternalUser.setEmailAddressSha256(hashString);
      insertExternalUser.setTitle(title);
      insertExternalUser.setFirstName(firstName);
      insertExternalUser.setLastName(lastName);
      insertExternalUser.setMobilePhoneNr(mobilePhoneNumberFromCert);
      insertExternalUser.setDateCreated(nowDate);
      // A new row starts with dateCreated and dateUsed equal, both set to the same now value.
      insertExternalUser.setDateUsed(nowDate);
      insertExternalUser.setUserLanguage(userLanguage);
      try
      {
        save(insertExternalUser, conn);
        return insertExternalUser;
      }
      catch (BoException ex)
      {
        throw new SecSignerException("Cannot insert new external user with username '" + externalUserNameLower + "': " + ex.getMessage(), ex);
      }
    }
    // external user exists in database -> update
    else
    {
      ExternalUser wherePattern = new ExternalUser();
      wherePattern.setId(matchingUser.getId());

      // Collects the columns whose incoming value is null or empty. These are written as null, so
      // an update replaces every detail instead of keeping the old one. For example, title "" and
      // firstName "Ann" clear the title and set firstName.
      List<String> nullValueNamesToUpdate = new ArrayList<String>();

      ExternalUser matchingUserUpdate = new ExternalUser();
      matchingUserUpdate.setDateUsed(nowDate);
      // The e-mail address is always overwritten with the lowercased name given in this call.
      matchingUserUpdate.setEmailAddress(externalUserNameLower);
      if (StringUtil.isNullOrEmpty(title))
      {
        nullValueNamesToUpdate.add("title");
      }
      else
      {
        matchingUserUpdate.setTitle(title);
      }
      if (StringUtil.isNullOrEmpty(firstName))
      {
        nullValueNamesToUpdate.add("firstName");
      }
      else
      {
        matchingUserUpdate.setFirstName(firstName);
      }
      if (StringUtil.isNullOrEmpty(lastName))
      {
        nullValueNamesToUpdate.add("lastName");
      }
      else
      {
        matchingUserUpdate.setLastName(lastName);
      }
      if (StringUtil.isNullOrEmpty(mobilePhoneNumberFromCert))
      {
        nullValueNamesToUpdate.add("mobilePhoneNr");
      }
      else
      {
        matchingUserUpdate.setMobilePhoneNr(mobilePhoneNumberFromCert);
      }
      if (StringUtil.isNullOrEmpty(userLanguage))
      {
        nullValueNamesToUpdate.add("language");
      }
      else
      {
        matchingUserUpdate.setUserLanguage(userLanguage);
      }
      // Null-attribute names are attached only when at least one detail was empty. Otherwise the
      // update writes just the set fields.
      if (CollectionUtils.isNotEmpty(nullValueNamesToUpdate))
      {
        matchingUserUpdate.setUpdateNullAttributes(nullValueNamesToUpdate.toArray(new String[0]));
      }
      try
      {
        updateBo(matchingUserUpdate, wherePattern, conn);
      }
      catch (BoException ex)
      {
        throw new SecSignerException("Cannot update new external user with username '" + externalUserNameLower + "': " + ex.getMessage(), ex);
      }

      // returns the update pattern carrying the ID of the existing entry
      matchingUserUpdate.setId(matchingUser.getId());
      // Only the fields set for this update and the ID are populated on the returned object.
      // Cleared columns read as unset, just as they now are in the database.
      return matchingUserUpdate;
    }
  }

  /**
   * Deletes the data of all external users of the given org, except org ID, hash of the email
   * address and dates.
   * @param orgId
   * @param conn
   * @throws SecSignerException
   * @throws SQLException
   */
  public void deleteUserData(Long orgId, Connection conn)
      throws SecSignerException,
      SQLException
  {
    if (orgId == null)
    {
      throw new SecSignerException("Cannot delete data of external user. OrgId is null.");
    }

    // Matches every row of the org, whatever its dateUsed.
    ExternalUser where = new ExternalUser();
    where.setOrgId(orgId);
    ExternalUser set = new ExternalUser();
    // Selects every defined attribute except the four kept ones. The fresh pattern holds no
    // values, so the update blanks all other columns for the matched rows.
    set.setSelectedAttributes(Arrays.stream(set.defAttributes()).filter(a -> !excludedAttributes.contains(a)).toArray(String[]::new));
    long deletedRows;
    try
    {
      deletedRows = updateBo(set, where, conn);
    }
    catch (BoException e)
    {
      throw new SecSignerException("Could not delete data of external user in org with ID '" + orgId + "': " + e.getMessage(), e);
    }
    // The logged count is the number of rows the update matched, including rows that were already
    // blank.
    Logger.logInfo("Delete data of " + deletedRows + " external user in org with ID '" + orgId + "'.");
  }

  public void deleteUserDataById(Long externalUserId, Long orgId, Connection conn)
      throws SecSignerException,
      SQLException
  {
    if (orgId == null)
    {
      throw new SecSignerException("Cannot delete data of external user. OrgId is null.");
    }

    if (externalUserId == null)
    {
      throw new SecSignerException("Cannot delete data of external user. ExternalUserId is null.");
    }

    // Matching on the ID and the org together keeps an ID from another org from being changed.
    ExternalUser where = new ExternalUser();
    where.setOrgId(orgId);
    where.setId(externalUserId);
    ExternalUser set = new ExternalUser();
    set.setSelectedAttributes(Arrays.stream(set.defAttributes()).filter(a -> !excludedAttributes.contains(a)).toArray(String[]::new));
    long deletedRows;
    try
    {
      deletedRows = updateBo(set, where, conn);
    }
    catch (BoException e)
    {
      throw new SecSignerException("Could not delete data of external user in org with ID '" + orgId + "': " + e.getMessage(), e);
    }
    // The check runs after the update has been issued, so the exception reports too many rows but
    // does not undo them; that depends on how the caller handles the connection. Zero matched rows
    // passes silently.
    if (deletedRows > 1)
    {
      throw new SecSignerException(
        "Deleted data of " + deletedRows + " external user with ID '" + externalUserId + "' in org with ID '" + orgId + "'. Must be exactly 1!");
    }
  }

  /**
   * Returns the external users in whose given fields the search letters occur, ignoring case.
   * @param searchLetters -
   * @param searchInFields -
   * @param sortAttribute -
   * @param sortAscending -
   * @param maxListLength -
   * @param orgId -
   * @param conn -
   * @return -
   * @throws SQLException -
   * @throws SecSignerException
   * @throws AttributeNotFoundException
   * @throws DisallowedAttributeException
   * @throws BoException
   */
  public List<ExternalUser> searchUsers(String searchLetters, String[] searchInFields, String sortAttribute,
      boolean sortAscending, Long maxListLength, Long orgId, Connection conn)
      throws SecSignerException,
      BoException,
      SQLException,
      DisallowedAttributeException,
      AttributeNotFoundException
  {
    if (orgId == null)
    {
      throw new SecSignerException("Cannot search external users table. OrgId is null.");
    }

    // An empty search term or no fields returns an empty list without querying. A null or empty
    // field list cannot produce a pattern.
    if (StringUtil.isNullOrEmpty(searchLetters) || searchInFields == null || searchInFields.length < 1)
    {
      return Collections.emptyList();
    }

    ExternalUser wherePattern = new ExternalUser();
    String searchLettersToLower = searchLetters.toLowerCase();
    
    Logger.logInfo("Looking for external users whose first name, last name or e-mail address starts with '" + searchLetters
        + "' in SecPKI's database.");

    
    // Each field becomes its own org-scoped union element. A row qualifies if any one field
    // matches, and a row matching in several fields may appear once per field.
    for (String searchInField : searchInFields)
    {
      ExternalUser unionElement = new ExternalUser();
      unionElement.setOrgId(orgId);
      unionElement.addWhereFunctionPattern(searchInField, 23);
      
      // The lowercased letters are wrapped in % on both sides, so "an" becomes "%an%" and matches
      // anywhere in the field's value, which is transformed by the function pattern set above.
      unionElement.addCondition(searchInField,
          5,
          '%' + searchLettersToLower + '%');
      
      // Sets the table name for the nested select of this union element.
      unionElement.setTableNameForNestedSelect("ExternalUser");
      
      wherePattern.addUnionPattern(unionElement);
    }

    if (!StringUtil.isNullOrEmpty(sortAttribute))
    {
      // The sort attribute is trimmed and followed by a direction, for example " lastName " with
      // ascending false gives "lastName DESC". It is applied to the combined union result.
      wherePattern.setOrderBy(sortAttribute.trim() + " " + (sortAscending ? "ASC" : "DESC"));
    }

    if (maxListLength != null)
    {
      // Caps the number of returned rows. A null value leaves the result uncapped.
      wherePattern.setMaxBoNr(maxListLength);
    }

    return findByExample(wherePattern, conn);
  }

  public ExternalUser findUser(String externalUserName, Long orgId, Connection conn)
      throws SecSignerException,
      SQLException
  {
    // Validates the name and org and performs the hash lookup. A null result means the org has no
    // row yet for this name.
    ExternalUser userById = getExternalUser(externalUserName, orgId, conn);
    if (userById == null)
    {
      // there is no user
      WorkflowConfService wflConfService = new WorkflowConfService(context, session);
      // The org's workflow configuration, including overrides, decides whether the row created on
      // a miss stores personal data. A call to findUser can therefore insert a row.
      boolean isAnonymized = wflConfService.getConfigWithOverrides(orgId, conn).isAnonymizeExternalUser();
      return saveExternalUser(externalUserName, isAnonymized, orgId, conn);
    }
    else
    {
      return userById;
    }
  }


  /**
   * Sets the user ID of the external user entries with the given email address hash.
   * @param emailHash -
   * @param userId -
   * @param conn -
   * @throws LengthLimitException
   * @throws SecSignerException
   * @throws SQLException
   * @throws BoException
   */
  public void linkToUser(String emailHash, Long userId, Connection conn)
      throws LengthLimitException,
      SecSignerException,
      SQLException,
      BoException
  {
    // Only the hash is matched, with no org, so every row with this hash in any org gets the same
    // user ID. A null userId is written as given.
    ExternalUser select = new ExternalUser();
    select.setEmailAddressSha256(emailHash);
    ExternalUser set = new ExternalUser();
    set.setUserIdId(userId);
    updateBo(set, select, conn);
  }
}
