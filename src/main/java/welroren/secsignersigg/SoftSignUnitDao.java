package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welroren.ca.certmanage.bo.RegAuthCrtProf;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.ca.certmanage.bo.SoftSignUnitHist;
import welroren.mobile.bo.SamlServiceProv;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ActiveSoftSign;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;

public class SoftSignUnitDao
extends BaseDao<SoftSignUnit> {

  public SoftSignUnitDao(RequestContext context, DaoConfig session) {
    super(context, session);
  }

  @Override
  protected SoftSignUnit createBo() {
    return new SoftSignUnit();
  }

  /**
   * Retrieves the active soft sign units of a user with a currently valid certificate.
   * @param userIdId the user's ID
   * @param userGroupId used as the org ID of the search
   * @param conn the JDBC connection
   * @return the list of soft sign units
   * @throws SQLException if a DB error occurs
   * @throws SecSignerException if the look-up fails
   */
  public List<SoftSignUnit> findByUserIdOrGroupId(Long userIdId,
            Long userGroupId, Connection conn) throws SQLException,
            SecSignerException {
    // userGroupId is passed in the orgId position, so it is required and becomes the org of the
    // search. Only active units are returned, and the certificate validity is checked.
    return findSoftSignUnits(false, userIdId, null, userGroupId, true, true, null, conn);
  }

  /**
   * Retrieves the soft sign units of the given org that are owned by the given user ID (userIdId parameter)
   * or whose userIdId belongs to the UserRole entries of the given group (userGroupId parameter).
   * 
   * @param allCertificates if true, the units are looked up even if no userIdId, userGroupId or requireSeal is given
   * @param userIdId if non-null, this is the the user ID to search for
   * @param userGroupId if non-null, this is the users group ID
   * @param orgId the org ID of the units (required)
   * @param activeOnly the active state to filter for
   * @param checkIfExpired if true, drop units whose certificate is not currently valid; the list is returned as soon as a valid one is found
   * @param requireSeal if this is not null, filter for seal certificates if it is true and exclude seal certificates if this is false
   * @param conn the current JDBC connection
   * @return the list of soft sign units, or null if no user, group or seal filter was given and allCertificates is false
   * @throws SQLException if a DB error occurs
   * @throws SecSignerException if both user and group ID are given, the org ID is null or the group condition cannot be set
   */
  public List<SoftSignUnit> findSoftSignUnits(boolean allCertificates,
            Long userIdId, Long userGroupId, Long orgId, boolean activeOnly,
            boolean checkIfExpired, Boolean requireSeal, Connection conn) throws SQLException,
            SecSignerException {
    // Without a user, group or seal filter the query pattern would match every unit of the org, so
    // null is returned instead of an empty list. Callers must handle null. A requireSeal of TRUE
    // counts as a filter on its own, so all seal units of the org may be returned without any
    // user.
    if (!allCertificates && userIdId == null && userGroupId == null
              && (requireSeal == null || !requireSeal.booleanValue())) {
      // Return null if no userIdId was specified.
      // The following code would return all soft sign units if the input value would be a null value.
      Logger.logInfo("No soft sign unit will be returned from the database since no UserIdId was specified. useSeal=" + requireSeal);
      return null;
    } // if
    if (userIdId != null && userGroupId != null)
      throw new SecSignerException(
                "UserIdId and userGroupId cannot be specified both at the same time to find SoftSignUnits.");

    SoftSignUnit filter = new SoftSignUnit();
    // Search by group ID if this is set: the userIdId must be one of those
    // selected from the UserRole entries of the group.
    if (null != userGroupId) {
      UserRole groupPattern = new UserRole();
      groupPattern.setUserGroupId(userGroupId);
      UserRole userIdVal = new UserRole();
      // Selects the userIdId column in the nested select
      userIdVal.setUserIdId(1L);
      groupPattern.setTableNameForNestedSelect("UserRole");
      groupPattern.remove(userIdVal);
      try {
        // The unit's userIdId must be among the userIdIds of the UserRole rows of the group, built
        // as a nested IN select.
        filter.addCondition("useridid",
                12, groupPattern);
      } catch (BoException e) {
        Logger.logException(e);
        throw new SecSignerException("Cannot set pattern IN condition for userIdId to find SoftSignUnits for userGroupId '"
                + userGroupId + "': " + e.getMessage(), e);
      } // try-catch
    } // if null != userGroupId
    else if (null != userIdId) {
      // The user ID is stored in the certProfileId attribute of the filter, which is the same
      // attribute the other methods use as the unit's userIdId.
      filter.setCertProfileId(userIdId);
    }

    // This check comes after the group condition is built, so a failure there is reported before a
    // missing org ID.
    if (orgId == null)
      throw new SecSignerException("Cannot get softsignunit. OrgID is null.");
    filter.setOrgId(orgId);

    filter.setActive(activeOnly);
    filter.setIsSeal(requireSeal);
    List<SoftSignUnit> softSignUnits = new ArrayList<SoftSignUnit>(findByExample(
              filter, conn));
    if (!softSignUnits.isEmpty() && checkIfExpired) {
      Date now = new Date();
      for (Iterator<SoftSignUnit> certIter = softSignUnits.iterator(); certIter.hasNext();) {
        SoftSignUnit softSignUnit = certIter.next();
        byte[] certFile = softSignUnit.getCert();
        if (null == certFile) {
          Logger.logWarning("SoftSignUnit " + softSignUnit.getId()
                    + " does not contain a certificate blob. Cannot check if the certificate is expired.");
          // A unit without a certificate blob stays in the result, because its validity cannot be
          // decided.
          continue;
        } // if no certificate blob
        // Now check if the certificate is still valid
        try {
          X509Cert cert = new X509Cert(certFile);
          // A unit is dropped unless the current time lies strictly between notBefore and
          // notAfter. A certificate whose notAfter equals the current millisecond counts as
          // expired.
          if (!(cert.getNotAfter().after(now) && cert.getNotBefore().before(now))) {
            certIter.remove();
            continue;
          }

          Logger.logTrace("The certificate of SoftSignUnit " + softSignUnit.getId() + " is suitable for the userID " + userIdId + 
                    " since it will expiry only on " + cert.getNotAfter());
          // The list is returned as soon as the first valid certificate is found. Units after it
          // in the list are not checked, so expired ones can still be in the result. Units before
          // it have already been removed if expired, or kept if their blob is missing or cannot be
          // parsed.
          return softSignUnits;
        } catch (Exception e) {
          // A certificate that cannot be parsed is logged and the unit stays in the list. The loop
          // then goes on to the next unit.
          Logger.logError("The certificate of SoftSignUnit " + softSignUnit.getId() + " cannot be parsed. Cannot check if the certificate is suitable. " + e.getMessage());
          Logger.logException(e);
        } // Try-Catch
      } // for all soft sign units
    } // if checkIfExpired

    return softSignUnits;
  }   

  /**
   * Look-up all soft sign units belonging to a given organization. Filter by
   * seal-certificate and activity state.
   * 
   * @param orgId Org-ID of the seal units
   * @param activeOnly Return only active units
   * @param conn JDBC connection
   * @return List of seal units.
   */
  public List<SoftSignUnit> findSealUnits(Long orgId, boolean activeOnly,
            Connection conn) {
    SoftSignUnit filter = new SoftSignUnit();
    filter.setOrgId(orgId);
    filter.setIsSeal(Boolean.TRUE);
    // If activeOnly is false, the active state is left out of the filter, so both active and
    // inactive seal units match.
    if (activeOnly)
      filter.setActive(Boolean.TRUE);
    try {
      // A database error is logged and turned into an empty list. Callers cannot tell "no seals"
      // apart from a failed query.
      return findByExample(filter, conn);
    } catch (SQLException e) {
      Logger.logError("Error while retrieving seals from DB: " + e.getMessage());
      return Collections.emptyList();
    } // try-catch
  }

  /**
   * Retrieve a SoftSignUnit by ID.
   * @param id the ID of the unit
   * @param conn the current JDBC connection
   * @return the SoftSignUnit or null if no such unit was found
   * @throws SQLException if a DB error occurs
   * @throws SecSignerException if the look-up fails
   */
  public SoftSignUnit findById(Long id, Connection conn) throws SQLException, SecSignerException {
    return getById(id, conn);
  }

  /**
   * Find a soft sign unit for the given holder of a certificate (CN of the
   * subject DN).
   * 
   * @param orgId the org ID of the SoftSignUnit
   * @param holder CN of the certificate
   * @param assignToUserId If this is true, try to find a matching userID (among the users of the given organization)
   * and assign it to the SoftSignUnit if only one matching user was found.
   * @param conn JDBC connection
   * @return a list of SoftSignUnit objects having the given holder (CN)
   * @throws SecSignerException if the org ID is null or the assignment of a user fails
   * @throws SQLException if a DB error occurs
   */
  public List<SoftSignUnit> findByHolder(Long orgId, String holder, boolean assignToUserId, Connection conn)
            throws SecSignerException, SQLException {
    if (orgId == null)
      throw new SecSignerException(
                "Cannot get list of signunits for holder. Org ID is null.");
    SoftSignUnit softSignUnit = new SoftSignUnit();
    softSignUnit.setHolder(holder);
    softSignUnit.setOrgId(orgId);
    List<SoftSignUnit> result = findByExample(softSignUnit, conn);
    if (!result.isEmpty() && assignToUserId) {
      UserIdService uIdService = new UserIdService(context, session);
      for (SoftSignUnit signUnit : result) {
        // Units that already have a user are skipped, so an existing assignment is never
        // overwritten.
        if (signUnit.getCertProfileId() != null) {
          Logger.logTrace("The userIdId " + signUnit.getCertProfileId()
                    + " belonging to the SoftSignUnit "
                    + signUnit.getId() + " was assigned in the database already.");
          continue;
        } // if already assigned
        try {
          // This stays null when no user or no single matching user is found. The in-memory unit
          // is set either way, but the database is only updated for a non-null ID.
          Long foundUserIdId = findUserIdForCertificate(signUnit, conn);
          signUnit.setCertProfileId(foundUserIdId);
          Logger.logTrace("The userIdId " + foundUserIdId
                    + " belongs to the SoftSignUnit "
                    + signUnit.getId() + " according to the matching signature certificate.");
          if (null == foundUserIdId)
            continue;

          // save the new value in the database
          Logger.logTrace("Assigning the SoftSignUnit to UserId '" + foundUserIdId
                    + "' in the database.");

          // See if the UserID exists in the database
          UserId uId = uIdService.getById(foundUserIdId, conn);
          if (null == uId)
            throw new SecSignerException(
                      "Could not assign the SoftSignUnit to the UserId '"
                      + foundUserIdId
                      + "' since the UserID cannot be found in the database.");
          // The user must belong to the org that was searched, so a unit is never linked to a user
          // of another org.
          if (!orgId.equals(uId.getOrgId()))
            throw new SecSignerException(
                      "Could not assign the SoftSignUnit to the UserId '"
                      + foundUserIdId
                      + "' User org ID is different from given org ID ("
                      + uId.getOrgId() + " != " + orgId + ").");

          // now assign the UserIdId column of the SoftSignUnit for the userId
          // being found in the database.
          SoftSignUnit search = new SoftSignUnit();
          search.setId(signUnit.getId());
          SoftSignUnit update = new SoftSignUnit();
          update.setCertProfileId(foundUserIdId);
          long changes = update(update, search, conn);
          // Exactly one row must change. Units processed earlier in the loop have already been
          // updated on this connection when a later unit throws.
          if (1L != changes)
            throw new SecSignerException(
                      "Could not assign the SoftSignUnit to the UserId '"
                      + foundUserIdId
                      + "' since the update in the database has changed "
                      + changes + " rows instead of 1.");
        } catch (SecSignerException e) {
          // Status 1013 means no matching user, which is not an error here. The unit just stays
          // unassigned. Any other SecSignerException is rethrown unchanged.
          if (e.getStatus() == 1013) {
            // Not found. Do not assign a UserIdId then
            Logger.logInfo("There is no UserID matching the signature certificates of signature unit "
                      + signUnit + " in the database.");
            continue;
          } // if no userID found for signature certificate

          // re-throw
          throw e;
        } catch (Exception e2) {
          Logger.logException(e2);
          throw new SecSignerException(
              "The look-up of the userID of signature unit "
              + signUnit + " failed: "
                    + e2.getMessage());
        } // try-catch
      } // for all soft sign units
    } // if result not empty and assignToUserId

    return result;
  }

  /**
   * Finds the ID of the user that the given SoftSignUnit belongs to.
   * @param softSignUnit the SoftSignUnit to inspect
   * @param conn the JDBC connection to use
   * @return the ID of the user having access to the given SoftSignUnit or null if no matching UserId could be found
   * @throws SecSignerException if the look-up failed with an error (if more than one UserID was found)
   * @throws ParseException if the certificate of the SoftSignUnit cannot be parsed
   * @throws IOException if the certificate of the SoftSignUnit cannot be parsed
   */
  public Long findUserIdForCertificate(SoftSignUnit softSignUnit, Connection conn) throws SecSignerException, ParseException, IOException {
    Objects.requireNonNull(softSignUnit, "There is no soft sign unit given to find userIdId.");
    byte[] encodedCert = softSignUnit.getCert();
    Objects.requireNonNull(encodedCert, "There is no certificate for soft sign unit " + softSignUnit + " in the database.");

    X509Cert cert = new X509Cert(encodedCert);
    UserCertificateManager userCertHandler = new UserCertificateManager(context, session);
    // Users are searched in the session's org, not in the org stored on the unit.
    Long[] userIdIDs = userCertHandler.findUserIdsForCertificate(cert, softSignUnit.toString(), session.getSessionOrgId(), conn);
    // A null array and an empty array both mean no match, so the method returns null. More than
    // one match is an error rather than a random choice.
    int userIdCount = userIdIDs == null ? 0 : userIdIDs.length;
    if (userIdCount == 1)
      return userIdIDs[0];

    if (userIdCount > 1)
      throw new SecSignerException("Found "
                + userIdCount
                + " user IDs for org "
                + session.getSessionOrgId()
                + " for the signature certificate of soft sign unit "
                + softSignUnit + " instead of the expected exactly one.");

    return null;
  }

  /**
   * Retrieves the active SoftSignUnits with a currently valid certificate that have the user's ID in the UserIdId column.
   * @param userIdId the users ID
   * @param userGroupId used as the org ID of the search
   * @param conn the JDBC connection
   * @return the list of soft sign units
   * @throws SQLException if a DB error occurs
   * @throws SecSignerException if something fails
   */
  public List<SoftSignUnit> findAllByUserIdOrGroupId(Long userIdId, Long userGroupId, Connection conn) throws SQLException, SecSignerException {
    // This delegates exactly like findByUserIdOrGroupId: userGroupId is used as the org ID, only
    // active units are returned, and the certificate validity is checked.
    return findSoftSignUnits(false, userIdId, null, userGroupId, true, true, null, conn);
  }

  /**
   * Saves a new SoftSignUnit in the databse.
   * @param softSignUnit the soft Sign Unit to save
   * @param conn the current JDBC connection
   * @throws SignerException if errors occur saving the soft sign unit
   * @throws SecSignerException if errors occur saving the soft sign unit
   * @throws BoException if errors occur saving the soft sign unit
   * @throws SQLException if a DB error occurs
   */
  public void saveNew(SoftSignUnit softSignUnit, Connection conn) throws SignerException, SecSignerException,
            BoException, SQLException {
    // A missing org ID is filled from getSessionOrgId() before saving.
    if (softSignUnit.getOrgId() == null)
      softSignUnit.setOrgId(getSessionOrgId());
    save(softSignUnit, conn);
  }

  /**
   * Updates a soft sign unit object in the database.
   * 
   * @param softSignUnit softSignUnit to update
   * @param conn the JDBC connection
   * @throws SignerException if the SecSignApi was not initialized, the ID is missing or the certificate cannot be parsed
   * @throws SecSignerException if errors occur while handling soft sign units
   * @throws BoException if errors occur while handling soft sign units
   * @throws SQLException if a DB error occurs
   */
  public void update(SoftSignUnit softSignUnit, Connection conn) throws SignerException, SecSignerException,
            BoException, SQLException {
    // The SecSignApi must be present, otherwise nothing is written.
    if (null == RequestContext.getInstance().getSignUnitManager())
      throw new SignerException(false, "Cannot update the soft sign unit since the SecSignApi is null.");
    Long softSignUnitId = softSignUnit.getId();
    if (null == softSignUnitId)
      throw new SignerException(false, "Cannot update the soft sign unit since its ID is null.");

    X509Cert cert;
    try {
      // The new certificate must parse, because the seal flag is always taken from the certificate
      // and never from the caller's object.
      cert = new X509Cert(softSignUnit.getCert());
    } catch (Exception e) {
      throw new SignerException(false,
                "Cannot update the soft sign unit since the new certificate cannot be parsed: "
                          + e.getMessage());
    } // try-catch certificate

    // Check if the units state has changed since this affects the activation time stamp
    SoftSignUnit dbSoftSignUnit = getById(softSignUnitId, conn);
    boolean wasActive = false;
    // If no stored unit exists, it counts as previously inactive, so activating it sets the
    // activation time.
    if (null != dbSoftSignUnit && dbSoftSignUnit.getActive().booleanValue())
        wasActive = true;

    // Copy the changeable fields into the update object
    SoftSignUnit search = new SoftSignUnit();
    search.setId(softSignUnitId);
    SoftSignUnit update = new SoftSignUnit();
    update.setHolder(softSignUnit.getHolder());
    update.setCert(softSignUnit.getCert());
    update.setIsSeal(cert.isSealCertificate());
    update.setKey(softSignUnit.getKey());
    update.setEncrPassword(softSignUnit.getEncrPassword());
    update.setAuthPassword(softSignUnit.getAuthPassword());
    update.setAuthPwdIsInitial(softSignUnit.getAuthPwdIsInitial());
    Boolean active = softSignUnit.getActive();
    update.setActive(active);

    // Set activation time
    boolean isActive = Boolean.TRUE.equals(active);
    // Activating sets the time stamp to now. Deactivating clears it. Any other transition leaves
    // the time stamp as it is.
    if (isActive && !wasActive)
      update.setCertValidNotBefore(new Date());
    else if (!isActive && wasActive) {
      // Set creation time to null for softkeys that are reverted to new state
      update.setCertValidNotBefore((Date) null);
      // The activation column is named explicitly, so that the update includes it even though its
      // new value is null.
      update.setSelectedAttributes(activationDateColumns);
    } // if set issuance time stamp

    // The row count of this update is not checked, so an ID that matches no row passes without an
    // error.
    update(update, search, conn);
  }

  /**
   * Updates the active status of a soft sign unit in the database.
   *
   * @param softSignUnitId the ID of the soft sign unit
   * @param orgId used to check the authentication.
   * @param active the new active status
   * @param conn the JDBC connection
   * @throws SecSignerException if errors occur while handling soft sign units
   * @throws SQLException if a DB error occurs
   * @throws BoException if errors occur while handling soft sign units
   */
  public void updateStatus(Long softSignUnitId, Long orgId, boolean active,
          Connection conn) throws SecSignerException, SQLException, BoException {
    if (softSignUnitId == null)
      throw new SecSignerException(
                "Cannot update status of softsign unit. SoftSignUnitID is null.");
    if (orgId == null)
      throw new SecSignerException("Cannot update status of softsign unit. OrgID is null.");
    SoftSignUnit softSignUnit = getById(softSignUnitId, conn);
    if (softSignUnit == null)
      throw new SecSignerException(
                "Cannot update status of softsign unit. No softsign unit exists with ID '"
                + softSignUnitId + "'.");
    // The unit must belong to the given org
    if (!orgId.equals(softSignUnit.getOrgId()))
      throw new SecSignerException(
                "Cannot update status of softsign unit which belongs to another org.");
    // Only a real state change is written. Setting the same state again returns without touching
    // the database or the activation time.
    boolean activeOld = softSignUnit.getActive();
    if (active == activeOld)
      return;

    SoftSignUnit search = new SoftSignUnit();
    search.setId(softSignUnitId);
    SoftSignUnit update = new SoftSignUnit();
    update.setActive(active);

    // Set activation time
    if (active && !activeOld)
      update.setCertValidNotBefore(new Date());
    else if (!active && activeOld) {
      // Set creation time to null for softkeys that are reverted to new state
      update.setCertValidNotBefore((Date) null);
      // The activation column is named explicitly, so that the null value is written as well.
      update.setSelectedAttributes(activationDateColumns);
    } // if set issuance time stamp

    update(update, search, conn);
  }

  /**
   * An array of name of all columns related to the activation time stamp
   */
  private final String[] activationDateColumns = new String[] {"ActivationDate"};

  public void deleteSoftSignUnit(long softSignUnitId, Connection conn)
          throws SignerException,SecSignerException, BoException,
          SQLException {
    // First check if this soft sign unit is used as remote sign provider
    RemoteSigProvManager provManager =
            new RemoteSigProvManager(context, session);
    RemoteSigProv remoteSigProvQuery = new RemoteSigProv();
    remoteSigProvQuery.setSignUnitId(softSignUnitId);
    List<RemoteSigProv> signUnitRemSignProvs =
            provManager.findByExample(remoteSigProvQuery, conn);

    // Deleting is refused while any remote signature provider refers to the unit. The message
    // lists every one of them by name and ID.
    if (!signUnitRemSignProvs.isEmpty()) {
      StringBuffer errorMsg = new StringBuffer();
      for (RemoteSigProv provider : signUnitRemSignProvs) {
        errorMsg.append("'" + provider.getName() + "' (ID=" + provider.getId() + "), ");
      } // for all remote provider
      throw new SecSignerException("Cannot delete the SoftSignUnit with ID " + softSignUnitId 
                + " since it is referenced by the remote signature provider(s): " + errorMsg);
    } // if some remote providers

    // Set all references to the unit in ActiveSoftSign to null
    ActiveSoftSignDao actSoftSignDao =
            new ActiveSoftSignDao(context, session);

    // Now set the soft sign unit = the unit to be deleted to null
    ActiveSoftSign search = new ActiveSoftSign();
    search.setCrlSignUnit(softSignUnitId);
    ActiveSoftSign update = new ActiveSoftSign();
    update.setSelectedAttributes(new String[] {"rootSignUnit"});
    // Each of these ActiveSoftSign updates may change zero or one row. More than one row aborts
    // the deletion, and the updates already made stay on the connection.
    long updateCount = actSoftSignDao.update(update, search, conn);
    if (1L < updateCount)
      throw new SecSignerException("The update in table ActiveSoftSign to set "
              + "the rootSignUnit reference to null "
              + "has changed " + updateCount + " rows.");

    // Now clear the next reference to the unit
    ActiveSoftSign search2 = new ActiveSoftSign();
    search2.setTrustListSignUnit(softSignUnitId);
    ActiveSoftSign update2 = new ActiveSoftSign();
    update2.setSelectedAttributes(new String[] {"crlSignUnit"});
    long updateCount2 = actSoftSignDao.update(update2, search2, conn);
    if (1L < updateCount2)
      throw new SecSignerException("The update in table ActiveSoftSign to set "
              + "the crlSignUnit reference to null "
              + "has changed " + updateCount2 + " rows.");

    // Now clear the next reference to the unit
    ActiveSoftSign search3 = new ActiveSoftSign();
    search3.setRootSignUnit(softSignUnitId);
    ActiveSoftSign update3 = new ActiveSoftSign();
    update3.setSelectedAttributes(new String[] {"trustListSignUnit"});
    long updateCount3 = actSoftSignDao.update(update3, search3, conn);
    if (1L < updateCount3)
      throw new SecSignerException("The update in table ActiveSoftSign to set "
              + "the trustListSignUnit reference to null "
              + "has changed " + updateCount3 + " rows.");

    // Now clear the next reference to the unit
    ActiveSoftSign search4 = new ActiveSoftSign();
    search4.setOcspSignUnit(softSignUnitId);
    ActiveSoftSign update4 = new ActiveSoftSign();
    update4.setSelectedAttributes(new String[] {"ocspSignUnit"});
    long updateCount4 = actSoftSignDao.update(update4, search4, conn);
    if (1L < updateCount4)
      throw new SecSignerException("The update in table ActiveSoftSign to set "
              + "the ocspSignUnit reference to null "
              + "has changed " + updateCount4 + " rows.");

    // Now clear the next reference to the unit
    ActiveSoftSign search5 = new ActiveSoftSign();
    search5.setTimestampSignUnit(softSignUnitId);
    ActiveSoftSign update5 = new ActiveSoftSign();
    update5.setSelectedAttributes(new String[] {"timestampSignUnit"});
    long updateCount5 = actSoftSignDao.update(update5, search5, conn);
    if (1L < updateCount5)
      throw new SecSignerException("The update in table ActiveSoftSign to set "
              + "the timestampSignUnit reference to null "
              + "has changed " + updateCount5 + " rows.");

    // Now clear the next reference to the unit
    ActiveSoftSign search6 = new ActiveSoftSign();
    search6.setCertExportSignUnit(softSignUnitId);
    ActiveSoftSign update6 = new ActiveSoftSign();
    update6.setSelectedAttributes(new String[] {"certExportSignUnit"});
    long updateCount6 = actSoftSignDao.update(update6, search6, conn);
    if (1L < updateCount6)
      throw new SecSignerException("The update in table ActiveSoftSign to set "
              + "the certExportSignUnit reference to null "
              + "has changed " + updateCount6 + " rows.");

    // Make sure the ID identifies at most one unit
    SoftSignUnit deleteSearch = new SoftSignUnit();
    deleteSearch.setId(softSignUnitId);
    List<SoftSignUnit> signUnits = findByExample(deleteSearch, conn);
    int signUnitCount = signUnits.size();
    // The ID must not match more than one row. Zero rows passes this check.
    if (1 < signUnitCount)
      throw new SecSignerException("There are " + signUnitCount
            + " database rows in the SoftSignUnit table having the ID "
            + softSignUnitId + ".");

    SamlServiceProvDao samlSpDao = new SamlServiceProvDao(context, session);
    SamlServiceProv searchSamlSp = new SamlServiceProv();
    searchSamlSp.setSignUnitId(softSignUnitId);
    SamlServiceProv samlSpUpdate = new SamlServiceProv();
    // Every SAML service provider that references the unit gets its signature unit column set to
    // null, whatever the number of rows, so the unit is no longer in use there. Unlike the
    // ActiveSoftSign updates above, no row-count limit is checked here.
    samlSpUpdate.setSelectedAttributes(new String[] {"SignUnitId"});
    long samlSpUpdated = samlSpDao.update(samlSpUpdate, searchSamlSp, conn);
    Logger.logInfo("Set softkeyID for all SAML service provider that used the softkey from '"
            + softSignUnitId + "' to null. " + samlSpUpdated
            + " service provider were affected.");

    // History Entry for the deleted softkey.
    SoftSignUnitHistStore softSignUnitHistoryStore = new SoftSignUnitHistStore(context, session);
    SoftSignUnitHist deletedSoftSignUnit = new SoftSignUnitHist();
    deletedSoftSignUnit.setSoftSignUnitId(softSignUnitId);
    // The history entry records only the unit ID.
    deletedSoftSignUnit.setOrgId(signUnitCount == 1 ? signUnits.get(0).getOrgId() : getSessionOrgId());
    deletedSoftSignUnit.setTriggerUserId(getUserId() != null ? getUserId().getUserIdId() : BusinessObject.NO_ID);
    deletedSoftSignUnit.setActive(Boolean.FALSE);
    softSignUnitHistoryStore.insert(deletedSoftSignUnit, conn);

    SoftSignUnit deleteSoftSignUnit = new SoftSignUnit();
    deleteSoftSignUnit.setId(softSignUnitId);
    insertBo(deleteSoftSignUnit, conn);
  }

  /**
   * Hashes the given password for storage in the database. Uses PBKDF2 with a random salt.
   * @param pin the clear text PIN
   * @return the Base64 encoded salt followed by the hash
   */
  public static String hashPassword(String pin) {
    java.security.SecureRandom secRand = RequestContext.getRandom();

    // Now create a salt and convert the clear PIN to a chiffre PIN
    byte[] salt = new byte[16];
    // A fresh 16-byte random salt is used for each hash, so the same PIN gives a different stored
    // value every time.
    secRand.nextBytes(salt);
    Hmac hmac = new Hmac(new Sha256Digest());
    byte[] passwordBytes = pin.getBytes(StandardCharsets.UTF_8);
    // This is PBKDF2 with HMAC-SHA256, 2048 iterations and a 32-byte output.
    // checkSignaturePassword must use the same parameters, or stored values will no longer verify.
    byte[] hashedPin = KeyDerivation.pbkdf2(hmac, passwordBytes, salt, 2048, 32);

    // The stored layout is the 16-byte salt followed by the 32-byte hash, 48 bytes in total.
    // Encoded in Base64 this gives 64 characters.
    byte[] storedPw = new byte[48];
    System.arraycopy(salt, 0, storedPw, 0, salt.length);
    System.arraycopy(hashedPin, 0, storedPw, salt.length, 32);
    return new String(Base64Codec.encode(storedPw, false), StandardCharsets.UTF_8);
  }

  /**
   * Sends an e-mail with the initial password of a new signature key to the request submitter.
   * @param userId the recipient's address
   * @param uid the recipient's UserId
   * @param lastName the value of the LASTNAME tag
   * @param question the value of the SUBJECT_SURNAME tag
   * @param answer the initial password
   * @param certProfileId the certificate profile used to select the e-mail template group
   * @param orgId the org ID
   * @param conn the JDBC connection
   * @throws SecSignerException if the mail cannot be sent
   * @throws AuthSessionException if errors occur while sending
   */
  public void sendInitialPasswordMail(String userId,
          UserId uid, String lastName, String question, String answer, Long certProfileId, Long orgId,
          Connection conn) throws SecSignerException, AuthSessionException {

    // Tag values for the e-mail template
    Map<String, String> tagValues = new HashMap<>();
    // The question argument fills the SUBJECT_SURNAME tag and the answer argument fills
    // INITIAL_PASSWORD.
    tagValues.put("SUBJECT_SURNAME", question);
    tagValues.put("LASTNAME", lastName);
    tagValues.put("INITIAL_PASSWORD", answer);

    // The e-mail template group is taken via the certificate profile
    Long mailTemplateGroupId = new CertProfileMappingDao(
              context, session).getEmailGroupId(certProfileId, conn);
    Logger.logVerbose("Will use the e-mail template group with ID " + mailTemplateGroupId
              + " as selected in a registration authority that can use the certificate profile "
              + certProfileId + " to send the initial password of the generated private key "
              + "to the request submitter.");

    // Now send the message
    if (!EmailPatternUtils.create(14, orgId)
        .setReferenceId(mailTemplateGroupId)
        .addParameters(tagValues)
        .addRecipient(uid, userId)
        .send(conn))
      throw new SecSignerException(
                "The SecSign ID Server could not send an e-mail with the initial password of the new remote signature key"
                + " in the HSM to " + userId + ".");
  }

  /**
   * Sends an e-mail to the registration authorities to inform them that there is a pending CSR for the
   * given certificate profile.
   * @param certProfileId
   * @param orgId
   * @param conn
   * @throws SecSignerException if the mail cannot be sent
   * @throws AuthSessionException if errors occur while sending
   */
  public void notifyRegistrationAuthorities(Long certProfileId,
          String requestSubmitterClearTextName, String requestSubmitterClearTextEmail,
          String certProfileName, String certRequestData,
          String problems, String reason, Long orgId, Connection conn)
          throws SecSignerException, AuthSessionException {

    /**
     * First find the registration authorities that can sign CSRs for the given
     * certificate profile
     */
    RegAuthCrtProf searchPattern = new RegAuthCrtProf();
    searchPattern.setRegistAuthId(0L);
    RegAuthCrtProf searchPattern2 = new RegAuthCrtProf();
    searchPattern2.setCertProfileId(certProfileId);
    // The pattern selects registAuthId from the RegAuthCrtProf rows of the profile. It is used as
    // a nested IN select on RegistAuth below.
    searchPattern2.remove(searchPattern);
    searchPattern2.setTableNameForNestedSelect("RegAuthCrtProf");

    RegistAuth registAuthQuery = new RegistAuth();
    try {
      registAuthQuery.addCondition("registAuthId",
              12, searchPattern2);
    } catch (BoException e) {
      Logger.logException(e);
      throw new SecSignerException(
                "Cannot set pattern IN condition for registAuthId to find registration authorities"
                + " that can access the certificate profile " + certProfileId + ": "
                + e.getMessage(), e);
    } // try-catch

    // Now query list
    RegistAuthManager registAuthManager = new RegistAuthManager(context,
            session);
    List<RegistAuth> authorities = null;
    try {
      authorities = registAuthManager.findByExample(registAuthQuery, conn);
    } catch (Exception e2) {
      Logger.logException(e2);
      throw new SecSignerException(
              "Cannot query the registration authorities that can access the certificate profile "
              + certProfileId + " to send them a notification about a pending CSR: "
              + e2.getMessage(), e2);
    } // try-catch

    // If no RA can use the profile, only a warning is logged and no exception is thrown.
    if (authorities.isEmpty()) {
      Logger.logWarning(
              "Cannot inform any registration authority about the pending CSR since no RA can access the certificate profile " 
              + certProfileId + ".");
      return;
    } // if list is empty

    // Notify each registration authority
    for (RegistAuth registAuth : authorities) {
      // The debtor number is the value used as the RA's e-mail address.
      String raEmailAddress = registAuth.getDebtorNumber();
      if (null == raEmailAddress) {
        Logger.logWarning(
                  "Cannot inform the registration authority with ID "
                  + registAuth.getId()
                  + " about the pending CSR since this RA has no e-mail address assigned.");
        // An RA without an address is skipped. The failed send of any RA aborts the loop, and the
        // RAs that follow it are not notified.
        continue;
      } // if no email address

      Logger.logInfo("Will send an e-mail to the registration authority '"
                + registAuth.getName() + "' at '" + raEmailAddress
                + "' to inform them about the pending CSR.");

      // Tag values for the e-mail template
      Map<String, String> tagValues = new HashMap<>();
      tagValues.put("USER_NAME", requestSubmitterClearTextName);
      tagValues.put("EMAIL_ADDRESS", requestSubmitterClearTextEmail);
      tagValues.put("CERT_PROFILE", certProfileName);
      tagValues.put("CERT_REQUEST_CONTENT", certRequestData);
      tagValues.put("CERT_REQUEST_PROBLEMS", problems);
      tagValues.put("CERT_REQUEST_VIOLATION_REASON", reason);

      // Now send the message
      if (!EmailPatternUtils.create(65, orgId)
          .addRecipient(raEmailAddress)
          .addParameters(tagValues)
          .send(conn))
        throw new SecSignerException(
                "The SecSign ID Server could not send an e-mail with a"
                + " notification about a pending certificate signing request to "
                + raEmailAddress + ".");
    } // for all registrationAuthorities
  }

  /*
   * Checks of the password is valid.
   * @param storedPassword Stored Password from Database
   * @param passwordage Stored Date of Password
   * @param maxage max Age of password in minutes
   * @param toCheck Password to Check against
   * @param allowTemporaryPassword whether a password that still has its initial value may be used
   * @param currentPasswordIsTemporary whether the stored password still has its initial value
   * @throws SignerException if the password cannot be checked, is not allowed, incorrect or expired
   */
  public static void checkSignaturePassword(String storedPassword,
                Date passwordage, Long maxage, String toCheck,
                boolean allowTemporaryPassword,
                boolean currentPasswordIsTemporary)
          throws SignerException {
    // A missing stored value fails with the same status 2002 as a wrong password.
    if (null == storedPassword)
      throw new SignerException(
              2002, false,
              "The specified signature password cannot be checked since "
              + "no authentication password has been stored in the database.");
    // Then compare the hash'es
    byte[] pwBytes = Base64Codec.decode(storedPassword);
    // Extract the salt
    byte[] salt = new byte[16];
    // The salt is read from the first 16 bytes, following the layout written by hashPassword. A
    // stored value shorter than 48 bytes makes the array copies fail.
    System.arraycopy(pwBytes, 0, salt, 0, salt.length);
    // This check runs before the hash comparison, so a temporary password that is not allowed is
    // rejected with 611 even when the entered password is wrong.
    if (currentPasswordIsTemporary && !allowTemporaryPassword) {
      throw new SignerException(611,
              false,
              "The signature password still has its initial value."
              + " The user needs to replace it with an own password before first.");
    } // If temporary password is never allowed

    // Extract the hash value.
    byte[] storedHashedPin = new byte[32];
    System.arraycopy(pwBytes, salt.length, storedHashedPin, 0,
        storedHashedPin.length);
    // Now hash the PIN with the salt from the database.
    Hmac hmac = new Hmac(new Sha256Digest());
    byte[] toCheckBytes = toCheck.getBytes(StandardCharsets.UTF_8);
    byte[] hashedPin = KeyDerivation.pbkdf2(hmac, toCheckBytes, salt, 2048, 32);
    // A mismatch fails with 2002, and the expiry check below is only reached with a correct
    // password.
    if (!Arrays.equals(hashedPin, storedHashedPin)) {
      throw new SignerException(2002,
              false, "The specified signature password is not correct.");
    } // if hashes don't match

    // Check if the passwort has an expiry data
    if (null != maxage && null != passwordage) {
      // Check if the Password has expired
      Date now = new Date();
      long diff = now.getTime() - passwordage.getTime();
      // Whole minutes are counted with truncation. For example, 3,659,000 ms gives 60 minutes, so
      // with a maxage of 60 the password is not yet expired. At 61 minutes it is.
      long diffMinutes = diff / (60 * 1000);
      Logger.logTrace("The signature PIN is " + diffMinutes + " minutes old." +
                " The PIN policy allows a maximum age of " + maxage + " minutes.");
      if (diffMinutes > maxage) {
        throw new SignerException(618, false,
              "The specified signature password is has expired and must be changed.");

      }
    }
  }

  /**
   * Stores a new download ticket for the soft sign unit and sends its owner an e-mail
   * invitation to download the softkey.
   */
  public void sendDownloadLink(Long softSignUnitId, RequestContext context2, Long orgId, Connection conn) throws SecResultException
  {
    Logger.logInfo("Sending a download link e-mail to the owner of the SoftSignUnit with ID " +  softSignUnitId + ".");
    SoftSignUnit query = new SoftSignUnit();
    query.setId(softSignUnitId);

    // Retrieve soft sign unit from the DB

    List<SoftSignUnit> result = null;
    try {
      result = findByExample(query, conn);
    } catch (Exception e1) {
      throw new SecResultException("Cannot look up the SoftSignUnit with ID '" +
            softSignUnitId + "' from the database to send a download link: "
            + e1.getMessage(), 500);
    } // try-catch

    int softSignUnitCount = result.size();
    // Zero matches and more than one match are both reported with status 404.
    if (softSignUnitCount != 1)
      throw new SecResultException("Found " + softSignUnitCount +
        " instances of the SoftSignUnit with ID '" + softSignUnitId + "' in the database to send a download link.",
        404);

    SoftSignUnit foundSoftSignUnit = result.get(0);

    // Look up the SecSign ID of the owner
    SecSignIdBL secSignIdBL = new SecSignIdBL(context2, null);
    SecSignID certReqUser = null;
    try {
      // The owner is looked up from the unit's certProfileId value, which is used as a userIdId.
      certReqUser = secSignIdBL.getSecSignIdForUserIdId(foundSoftSignUnit.getCertProfileId(), conn);
    } catch (Exception e1) {
      Logger.logException(e1);
      throw new SecResultException("Could not look up the SecSign ID of the SoftSignUnit with ID '" +
        softSignUnitId + "' from the database to send a download link: "
        + e1.getMessage(), 500);
    } // try-catch

    // Validate if e-mail address can be used
    IdProfileDao idProfileDao = new IdProfileDao(context2, null);
    List<IdProfile> idProfileList;
    try {
      IdProfile idProfilePattern = new IdProfile();
      idProfilePattern.setUserIdId(foundSoftSignUnit.getCertProfileId());
      idProfileList = idProfileDao.findByExample(idProfilePattern, conn);
    } catch (Exception e1) {
      Logger.logException(e1);
      throw new SecResultException("Could not look up the ID profile of the"
            + " smartcard owner's userIdId " + foundSoftSignUnit.getCertProfileId() +
            " from the database to send a renewal invitation.",
            500);
      } // try-catch

    int profileCount = idProfileList.size();
    // Exactly one ID profile must exist, because its language and verified flag decide about the
    // mail.
    if (profileCount != 1)
      throw new SecResultException("There are " + profileCount
            + " ID profiles instead of 1 for the userIdId "
            + foundSoftSignUnit.getCertProfileId()
            + " in the database. Hence, cannot look-up the user's e-mail "
            + "address for the softkey download invitation.",
            500);

    IdProfile userProfile = idProfileList.get(0);
    String language = userProfile.getLanguage();
    userProfile.getEmailAddress();
    // An unverified address stops the invitation before any download ticket is stored.
    if (!userProfile.getEmailAddressVerifd())
      throw new SecResultException("The e-mail address of the userIdId "
            + foundSoftSignUnit.getCertProfileId()
            + " in the database has not been verified yet. Hence, cannot send"
            + " the softkey download invitation.",
            500);

    // generate authentication link
    String mailLanguage = null != language ? language
                : RequestContext.getInstance().getLocale().getLanguage();
    String authenticationTicket = SoftkeyDownloadTicketStore.generateTicket();
    // The ticket is stored raw in the database, and only the URL-encoded form goes into the mail.
    String encodedCode = StringUtil.urlEncodeUtf8(authenticationTicket);

    // Store the download ticket and its creation time
    SoftSignUnit update = new SoftSignUnit();
    update.setDwnldTicketCreated(new Date());
    update.setDownloadTicket(authenticationTicket);

    SoftSignUnit pattern = new SoftSignUnit();
    pattern.setId(softSignUnitId);

    long updateCount;
    try {
      updateCount = update(update, pattern, conn);
    } catch (Exception e) {
      throw new SecResultException("Could not save the download ticket of the SoftSignUnit with ID '" +
          softSignUnitId + "' in the database to send a download invitation: " + e.getMessage(),
          500);
    } // try-catch

    // Exactly one row must have taken the ticket. Otherwise no mail is sent.
    if (updateCount != 1L)
      throw new SecResultException("Changed " + updateCount +
        " instances of the SoftSignUnit with ID '" + softSignUnitId +
        "' in the database instead of 1. Cannot send a download invitation.",
        500);

    // now send the invitation
    try
    {
      // Tag values for the e-mail template
      Map<String, String> tagValues = new HashMap<>();
      tagValues.put("USER_NAME", certReqUser.getUserName());
      tagValues.put("SOFTKEY_DOWNLOAD_AUTH_CODE", encodedCode);

      // Send E-mail with link to the user with a dedicated language
      EmailPatternUtils.create(66, orgId)
        .addParameters(tagValues)
        .addRecipient(certReqUser)
        .setLanguage(mailLanguage)
        .send(conn);
    } catch (Exception e) {
      throw new SecResultException("Could not send an e-mail"
        + " invitation to download softkey and PIN letter: " + e.getMessage(),
        500);
    } // try-catch
  }

  /**
   * Creates the TLS client authentication sign unit to be used for all authentication purposes.
   * @param prov the remote sign provider
   * @param connection the database Connection
   * @return the TLS client authentication unit
   * @throws SecSignerException if the remote signature provider has not TLS client authentication key configured
   * @throws SQLException if a DB error occurs
   * @throws SignerException if something fails
   */
  public SignUnit createAuthSignUnit(RemoteSigProv prov, Connection connection) throws SecSignerException, SQLException, SignerException {
    Objects.requireNonNull(prov, "Cannot create authentication sign unit. Remoite signature provider is null.");

    // A provider without a configured sign unit fails here, before any database look-up is made.
    if (prov.getSignUnitId() == null)
      throw new SecSignerException("Cannot connect to SwissCom AIS or authenticate seal-me requests since no authentication certificate is configured for the selected remote signature provider with ID " + prov.getId() + ".");

    return createAuthSignUnitById(prov.getSignUnitId(), connection);
  }


  /**
   * Creates the TLS client authentication sign unit to be used for all authentication purposes.
   * @param authSignUnitId this is the ID of the SoftSignUnit that should be used for TLS client authentication
   * @param connection the database Connection
   * @return the TLS client authentication unit
   * @throws SecSignerException if not exactly one SoftSignUnit with the given ID was found
   * @throws SQLException if a DB error occurs
   * @throws SignerException if something fails
   */
  public SignUnit createAuthSignUnitById(Long authSignUnitId, Connection connection) throws SecSignerException, SQLException, SignerException {
    Objects.requireNonNull(authSignUnitId, "Cannot create authentication sign unit. TLS auth sign unit id is null.");

    SoftSignUnit search = new SoftSignUnit();
    search.setId(authSignUnitId);
    List<SoftSignUnit> authSigUnitList = findByExample(search, connection);
    // Exactly one unit must match the ID. Both zero and more than one are errors.
    if (authSigUnitList.size() != 1)
      throw new SecSignerException("Cannot connect to SwissCom AIS or to seal-me since " + authSigUnitList.size() + " TLS client authentication certificates with the configured ID " + authSignUnitId + " were found.");

    SoftSignUnit tlsAuthSignUnit = authSigUnitList.get(0);

    // Now create the sign unit
    return context.getSignUnitManager().loadSoftSignUnit(tlsAuthSignUnit, false, connection);
  }

}
