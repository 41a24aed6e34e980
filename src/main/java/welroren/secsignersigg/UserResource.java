package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.bo.Contact;
import welroren.bo.ContactShadow;
import welroren.bo.ContactType;
import welroren.bo.Org;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.Person;
import welroren.user.bo.PersonShadow;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusShadow;

/**
 * Handles REST requests to /rest/v1/User
 */
public class UserResource extends AbstractRestHandler implements RestRequestConstants {

  private static String restUserPath = "/rest/v1/User";

  protected static final Map<String, Integer> extPersonFieldTypes;

  private static final String[] tabNames = {"groups", "person", "status", "certificate"};


  static {

    // Map external system type on field type for person data
    extPersonFieldTypes = new HashMap<String, Integer>();

    // Each key is both the POST "update" action name and the map key used when rendering. Field
    // type 11 (extguid) is the only type allowed to have several values per person.
    extPersonFieldTypes.put("extpersonid", 14);
    extPersonFieldTypes.put("extcustomerid", 15);
    extPersonFieldTypes.put("extguid", 11);
    extPersonFieldTypes.put("extusername", 12);
    extPersonFieldTypes.put("exteppnshibboleth", 16);
    extPersonFieldTypes.put("extemployeeno", 17);
  }

  public static String userUrl(final Object id) {
    return restUserPath + "/" + Objects.toString(id, "");
  }


  /**
   * The GET method returns either the details of a single UserId or the list of UserIds.
   */
  @Override
  protected void doGet(final RequestContext sc, final Connection conn)
      throws SQLException, ConfigException, SecSignerException, SecResultException {

    if (isUsingRestDefaults()) {
      // http://<host>/rest/v1/User/userid
      if (getPathParamCount() != 1) {
        throw wrongParameterCount();
      }
      result = getUserDetails(Long.parseLong(getPathParam(0)), sc, conn);

    } else {
      // http://<host>/rest/v1/User
      result = listUsers(sc, conn);
    }
  }


  /**
   * The POST method updates a UserID or creates a certificate user
   */
  @Override
  protected void doPost(final RequestContext sc, final Connection conn)
      throws SQLException, ConfigException, SecSignerException, SecResultException {

    if (isUsingRestDefaults()) {
      // update groups, status, person, contact or external person data
      Long userId = getPathParamLong(0);
      String action = getFirstParamValue(new String[]{"update"});
      if ("groups".equals(action)) {
        // secsign administrator can add and remove the user to a role group.
        updateUserRole(userId, sc, conn);

      } else if ("status".equals(action)) {
        // secsign administrator can lock / unlock a secsign id
        updateUserStatus(userId, null, sc, conn);

      } else if ("contact".equals(action) || "person".equals(action)) {
        updateUserPersonData(userId, "person".equals(action), sc, conn);

      } else {
        // The field names (extguid etc) match the names in http parameter table
        // and the field types
        int extposition = 0;
        // Every update action other than groups, status, contact and person must be a key of
        // extPersonFieldTypes. Its value is the field type stored for that external data.
        Integer extfieldpositionnr = extPersonFieldTypes.get(action);
        if (extfieldpositionnr != null) {
          extposition = extfieldpositionnr;
        }

        if (extposition == 0) {
          throw unknownPostedParameter();
        }

        updateExtPersonData(userId, action, extposition, sc, conn);
      }
    } else {
      // create a new Certificate User
      try {
        createCertificateUser(sc, conn);
      } catch (Exception e) {
        throw new RestException("Can't create certificate user: " + e.getMessage(), 405, e);
      }
    }
  }


  /**
   * create a User
   */
  private final void createCertificateUser(final RequestContext sc, final Connection conn)
      throws SQLException, ConfigException, SecSignerException, SecResultException {

    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.User.createUser", sc, conn)) {
      throw new RestException(
          "User '" + permissionChecker.getUserName() + "' is not allowed to create an user.", 403);
    }

    DocumentContent authCertFile = getRequest().getFile("AuthFile");
    byte[] authCert = (authCertFile == null) ? null : authCertFile.getContent();
    DocumentContent encryptCertFile = getRequest().getFile("EncryptFile");
    byte[] encryptCert = (encryptCertFile == null) ? null : encryptCertFile.getContent();
    DocumentContent sigCertFile = getRequest().getFile("SigFile");
    byte[] sigCert = (sigCertFile == null) ? null : sigCertFile.getContent();

    if (authCert == null && encryptCert == null && sigCert == null) {
      throw new RestException("No certificates uploaded", 400);
    }

    // When several files are uploaded, the subject name comes from the last one in the order auth,
    // encrypt, sig. Each PEM file keeps only its first certificate, stored in DER form.
    X509Cert cert = null;
    try {
      if (authCert != null) {
        if (PemUtils.looksLikePem(authCert)) {
          authCert = PemUtils.parsePem(authCert)[0].getContent();
        }
        cert = new X509Cert(authCert);
      }
      if (encryptCert != null) {
        if (PemUtils.looksLikePem(encryptCert)) {
          encryptCert = PemUtils.parsePem(encryptCert)[0].getContent();
        }
        cert = new X509Cert(encryptCert);
      }
      if (sigCert != null) {
        if (PemUtils.looksLikePem(sigCert)) {
          sigCert = PemUtils.parsePem(sigCert)[0].getContent();
        }
        cert = new X509Cert(sigCert);
      }
    } catch (Exception e) {
      throw internalError("Could not decode the certificates", e);
    }

    String commonName = cert.getSubject().getCommonName();

    Org org;
    OrgDao orgDao = new OrgDao(sc, getIdentityProvider());
    try {
      org = orgDao.getById(getOrgId(), conn);
    } catch (SQLException | ServiceException e) {
      throw internalError("Could not find the org '" + getOrgId() + " in the database", e);
    }

    InsertUserRequest request = new InsertUserRequest();
    request.setOrgShortName(org.getShortName());
    // The auth certificate becomes the signing certificate and the sig certificate the plain
    // certificate. Slots for missing uploads stay null.
    request.setSigningCert(authCert);
    request.setCertificate(sigCert);
    request.setEncryptionCert(encryptCert);

    UserIdService userIdDao = new UserIdService(sc, getIdentityProvider());
    UserPinResponse result;
    String errorMessage = null;
    Long userIdIdNew = null;
    try {
      result = userIdDao.prepareInsertUser(request, false, false, conn);
      if (null != result) {
        if (result.getStatusCode() == 0) {
          UserId userIdNew = result.getUser();
          Logger.logTrace("New certificate UserId "
              + (null == userIdNew ? "is null" : "has ID " + userIdNew.getId()));
          if (null != userIdNew) {
            userIdIdNew = userIdNew.getId();
            UserStatus currentStatus = new UserStatus();
            currentStatus.setUserIdId(userIdIdNew);
            UserStatus newStatus = new UserStatus();
            newStatus.setModifiedBy(getSessionUserIdId());
            // A new certificate user starts with status type 1. The empty current status carries
            // only the user id, so the change is saved as a first entry.
            newStatus.setUserStatusTypeId(1L);
            UserStatusDao userStatusDao = new UserStatusDao(sc, null);
            userStatusDao.update(newStatus, currentStatus, conn);

            sc.getAuditLogger().logEvent(conn,
                2060,
                "Mobile UserID created " + userIdIdNew, userIdNew.getId(), "userid",
                userIdNew.getOrgId());
          } else {
            errorMessage = "UserID creation did not return a UserIdId";
          }
        } else {
          errorMessage = result.getStatusMsg();
          if (null == errorMessage) {
            errorMessage = "InsertUser: ErrorMessageStatus is not 'OK'";
          }
        }
      } else {
        errorMessage = "Missing result object from 'insertUser' call.";
      }
    } catch (Exception e) {
      errorMessage = "The certificate user could not be created: " + e.getMessage();
      Logger.logException(e);
    }

    // Every failure path above only sets errorMessage. Creation fails unless there is no message
    // and a new id was obtained.
    if (errorMessage != null || userIdIdNew == null) {
      throw internalError(errorMessage);
    }

    // get the created user and get the person
    UserId userIdNew = getUserId(userIdIdNew, true, sc, conn);

    checkAccess(userIdNew);
    PersonDao personDao = new PersonDao(sc, getIdentityProvider());
    Person person = personDao.getById(userIdNew.getPersonId(), conn);
    // The person's last name is set to the certificate subject's common name.
    person.setLastName(commonName);

    try {
      personDao.update(person, conn);
    } catch (BoException | ServiceException | SQLException e) {
      throw internalError("Could not update person", e);
    }
  }


  /**
   * Update the user data from external systems
   */
  private final void updateExtPersonData(final Long userIdId, final String nameOfExtData,
      int fieldType, final RequestContext sc, final Connection conn)
      throws SQLException, ConfigException, SecSignerException, SecResultException {

    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.User.updateExtPersonData", sc, conn)) {
      throw new RestException("User '" + permissionChecker.getUserName() + "'"
          + " is not allowed to update person or contact data.", 403);
    }

    Logger.logInfo("Update user external " + nameOfExtData + " for userid '" + userIdId + "'.");

    // get the extXXX parameter values
    List<String> newExtGuids = getParamStrings(nameOfExtData);

    // The DAO for external person data
    ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(sc, getIdentityProvider());

    // Retrieve user and his person
    Person person = getPerson(userIdId, sc, conn);

    // An empty or missing value list deletes all entries of this type for the person. A non-empty
    // list replaces them all.
    if (CollectionUtils.isEmpty(newExtGuids)) {
      // we received an empty list
      extPersonDataDao.deleteByPersonAndType(person.getId(), (long) fieldType, getOrgId(), conn);
    } else {
      List<String> newExtGuids2 = new ArrayList<String>(newExtGuids);

      // Update external person data values in the database
      try {
        extPersonDataDao.replaceContent(person.getId(), (long) fieldType,
            newExtGuids2.toArray(new String[0]), getOrgId(), conn);
      } catch (BoException e) {
        // Log the error message
        Logger.logExceptionWithMessage(e, "Cannot update ext " + nameOfExtData + ": " + e.getMessage());
        throw new RestException("Cannot update " + nameOfExtData + ": " + e.getMessage(), 500, e);
      }
    }
  }


  /**
   * The DELETE method deletes UserIDs
   *
   */
  @Override
  protected void doDelete(final RequestContext sc, final Connection conn)
      throws SQLException, ConfigException, SecSignerException, SecResultException {

    if (getPathParamCount() == 3) {
      /*
       * DELETE /v1/User/{userid}/contact/{contactid} or
       * DELETE /v1/User/{userid}/certificate/{certId}
       */
      Long userId = getPathParamLong(0);
      Long lId = getPathParamLong(2);
      String pathParam = getPathParam(1).toLowerCase();

      if ("contact".equals(pathParam)) {
        // Delete the user's contact with the ID lId
        deleteUserContact(userId, lId, sc, conn);

      } else if ("certificate".equals(pathParam)) {
        // Delete the certificate
        deleteCertificate(userId, lId, sc, conn);

      } else {
        throw unknownParameter();
      }

    } else if (getPathParamCount() == 2) {
      /*
       * DELETE /v1/User/{userid}/softkey
       */
      Long userId = getPathParamLong(0);
      String pathParam = getPathParam(1).toLowerCase();
      if ("softkey".equalsIgnoreCase(pathParam)) {
        // Delete the user's softkeys
        deleteSoftKey(userId, sc, conn);

      } else {
        throw unknownParameter();
      }
    } else if (getPathParamCount() == 1) {
      /*
       * DELETE /v1/User/{userid}[,userid[,userid[...]]]
       */
      // read the user id
      String[] userIdStr = getPathParam(0).split(",");
      Long[] userid = new Long[userIdStr.length];
      for (int i = 0; i < userIdStr.length; i++) {
        userid[i] = Long.valueOf(userIdStr[i]);
      }

      // Delete all users with the IDs
      deleteUsers(userid, sc, conn);

    } else {
      throw wrongParameterCount();
    }

  }


  /**
   * delete users
   *
   */
  private final void deleteUsers(final Long[] userids, final RequestContext sc, final Connection conn)
      throws SQLException, ConfigException, SecSignerException, SecResultException {

    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.User.deleteUser", sc, conn)) {
      throw new RestException("User '" + permissionChecker.getUserName() + "'"
          + " is not allowed to delete an user.", 403);
    }

    UserIdService studentUserIdDao = new UserIdService(sc, getIdentityProvider());
    for (Long lId : userids) {
      DeleteUserIdRequest deleteUserRequest = new DeleteUserIdRequest();
      // The id is narrowed to int for the delete request, so ids above Integer.MAX_VALUE would
      // wrap.
      deleteUserRequest.setUserId(lId.intValue());
      try {
        studentUserIdDao.deleteUserId(deleteUserRequest, conn);
      } catch (BoException e) {
        throw new ServiceException("Could not delete the UserID " + lId + ": " + e.getMessage());
      }
    }
  }


  /**
   * delete user contact
   *
   */
  private final void deleteUserContact(final Long userIdId, final Long contactId,
      final RequestContext sc, final Connection conn)
     throws SQLException, ConfigException, SecSignerException, SecResultException {

    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.User.deleteUserContact", sc, conn)
        && !permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.deleteUserContact", sc, conn)) {
      throw new RestException("User '" + permissionChecker.getUserName() + "'"
          + " is not allowed to update person or contact data.", 403);
    }

    ContactBl contactDao = new ContactBl(sc, getIdentityProvider());

    // Retrieve user and his person
    Person person = getPerson(userIdId, sc, conn);

    // Check if contact belongs to person
    Contact searchParams = new Contact();
    searchParams.setId(contactId);
    searchParams.setPersonId(person.getId());
    List<Contact> contacts = contactDao.findByExample(searchParams, conn);
    // The lookup matches both the contact id and the person, so a contact of another person gives
    // 404 rather than being deleted.
    if (contacts.isEmpty()) {
      throw new RestException("Did not find contact with ID " + contactId + ".", 404);
    } else if (contacts.size() != 1) {
      throw internalError("Found " + contacts.size() + " contacts with ID " + contactId
          + " in database");
    }
    Contact contact = contacts.get(0);

    // Check whether deleting the contact needs the 4 eyes principle
    if (requiresFourEyesPrincipleForMethod("welroren.secsignid.rest.v1.SecSignId.deleteUserContact", sc, conn)) {
      // sec sign administrator tries to delete user contact data. It needs 4 eyes
      // principle.
      ContactShadowBl contactShadowDao = new ContactShadowBl(sc, getIdentityProvider());
      ContactShadow newContactShadow = contactShadowDao.createShadow(contact);
      newContactShadow.setShadowContactId(contact.getId());
      newContactShadow.setPersonId(contact.getPersonId());
      newContactShadow.setOrgId(getOrgId());
      newContactShadow.setCreatedBy(getSessionUserIdId());
      newContactShadow.setDateCreated(new Date());
      newContactShadow.setActionType(ActionType.ACTION_TYPE_3);

      try {
        contactShadowDao.insert(newContactShadow, conn);
      } catch (BoException e) {
        Logger.logException(e);
        throw internalError(
            "Cannot store user contact data of user '" + userIdId + "' in shadow table", e);
      } catch (SQLIntegrityConstraintViolationException e) {
        Logger.logException(e);
        throw new RestException(
            "Cannot update user person data of user because another "
                + "update needs to be confirmed first",
            409);
      }
    } else {
      // User has access rights to modify data of user itself. Delete user contact immediately
      long nReferences = contactDao.delete(searchParams, conn);
      if (nReferences > 1) {
        throw internalError(
            "Found more than 1 contact for contact id " + contactId + " in database.");
      }
    }
  }


  /**
   * delete softkey by user
   */
  protected void deleteSoftKey(final Long userIdId, final RequestContext sc, final Connection conn)
      throws SQLException, ConfigException, SecSignerException, SecResultException {

    // Users may delete their own soft keys and certificates; anyone else needs
    // deleteSoftKeyOfUser.
    if (!getSessionUserIdId().equals(userIdId)
        && !permissionChecker.hasPermission("welroren.secsignid.rest.v1.User.deleteSoftKeyOfUser", sc, conn)) {
      throw new RestException("User '" + permissionChecker.getUserName() + "'"
          + " is not allowed to delete softkey.", 403);
    }

    deleteSoftKeysOfUser(userIdId, sc, conn);
  }


  /**
   * delete certificate by user
   */
  protected void deleteCertificate(final Long userIdId, final Long id,
      final RequestContext sc, final Connection conn) throws SQLException, ConfigException, SecSignerException, SecResultException {

    if (!getSessionUserIdId().equals(userIdId)
        && !permissionChecker.hasPermission("welroren.secsignid.rest.v1.User.deleteSoftKeyOfUser", sc, conn)) {
      throw new RestException("User '" + permissionChecker.getUserName() + "'"
          + " is not allowed to delete certificate.", 403);
    }

    deleteCertificateAndSoftKey(userIdId, id, sc, conn);
  }


  /**
   * delete softkeys by user
   */
  protected void deleteSoftKeysOfUser(final Long userIdId, final RequestContext sc, final Connection conn)
      throws SQLException, SecSignerException, SecResultException {

    Logger.logInfo("Delete softkey for UserID with ID '" + userIdId + "'.");

    // Get SoftSignUnits of UserId
    SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao(sc, getIdentityProvider());
    List<SoftSignUnit> softSignUnits =
        softSignUnitDao.findSoftSignUnits(false, userIdId, null, getOrgId(), false, false, null, conn);
    if (CollectionUtils.isNotEmpty(softSignUnits)) {
      // There are SoftSignUnit objects for the user ID. Remove them.
      for (SoftSignUnit softSignUnit : softSignUnits) {
        try {
          softSignUnitDao.deleteSoftSignUnit(softSignUnit.getId(), conn);
        } catch (Exception e) {
          Logger.logException(e);
          throw internalError("SoftSignUnit item cannot be deleted", e);
        }
      }
    }

    // Delete certificates of type softkey
    UserIdService userIdDao = new UserIdService(sc, getIdentityProvider());
    try {
      // Type 1 limits the deletion to soft-key certificates.
      userIdDao.deleteUserCertificates(userIdId, 1, null, conn);
    } catch (ServiceException | SQLException e) {
      throw internalError("User certificates cannot be deleted", e);
    }
  }


  /**
   * delete certificates and softkeys by user
   */
  protected void deleteCertificateAndSoftKey(final Long userIdId, final Long certId,
      final RequestContext sc, final Connection conn) throws SQLException, SecSignerException, SecResultException {

    Logger.logInfo("Delete certificate and softkey with ID '" + certId
        + "' for UserID with ID '" + userIdId + "'.");

    // Get the certificates with the given ID
    Long orgId = getOrgId();

    UserCertificateManager userCertificateDao = new UserCertificateManager(sc, getIdentityProvider());
    UserCertificate[] userCerts =
        userCertificateDao.getUserCertificatesArrayByCertHash(certId, orgId, conn);
    // The certificate path parameter is used as a certificate hash here. All certificates with
    // that hash are deleted, together with soft-sign units holding the same bytes.
    if (userCerts == null || userCerts.length < 1) {
      throw notFound("UserCertificate", certId);
    }

    // Get SoftSignUnits of UserId
    SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao(sc, getIdentityProvider());
    List<SoftSignUnit> softSignUnits = softSignUnitDao.findSoftSignUnits(false,
        userIdId, null, getOrgId(), false, false, null, conn);
    if (CollectionUtils.isNotEmpty(softSignUnits)) {
      // Remove the SoftSignUnit objects holding one of the certificates.
      for (UserCertificate userCertificate : userCerts) {
        for (SoftSignUnit softSignUnit : softSignUnits) {
          if (userCertificate.getCertificate() != null
            && Arrays.equals(softSignUnit.getCert(), userCertificate.getCertificate())) {
            try {
              softSignUnitDao.deleteSoftSignUnit(softSignUnit.getId(), conn);
            } catch (Exception e) {
              Logger.logException(e);
              throw internalError("SoftSignUnit item cannot be deleted in order to delete user certificate", e);
            }
          }
        }
      }
    }

    // Delete the user certificates
    UserIdService userIdDao = new UserIdService(sc, getIdentityProvider());
    for (UserCertificate userCert : userCerts) {
      try {
        userIdDao.deleteUserCertificates(userIdId, null, userCert.getHashCertificate(), conn);
      } catch (ServiceException | SQLException e) {
        throw internalError("User certificates cannot be deleted", e);
      }
    }
  }


  /**
   * List all users in the result with the person data
   */
  private Map<String, Object> listUsers(final RequestContext sc, final Connection conn)
      throws SQLException, ConfigException, SecSignerException, SecResultException {

    // Without permission getUserList the caller sees only the UserIds having
    // certificates by registration authorities where he is an administrator.
    final Long adminUserIdId;

    // Callers with getUserList see every UserId of the org. Callers with only
    // getUserListOfRegistAuth are limited by their own UserId id, and anyone else gets 403.
    if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.User.getUserList", sc, conn)) {
      Logger.logDebug("User '" + permissionChecker.getUserName() + "' is allowed to get all UserIDs.");
      adminUserIdId = null;
    } else if (permissionChecker.hasPermission(
        "welroren.secsignid.rest.v1.User.getUserListOfRegistAuth", sc, conn)) {
      Logger.logDebug("User '" + permissionChecker.getUserName() + "'"
          + " is only allowed to get the UserIDs having certificates by registration"
          + " authorities where he is an administrator.");
      adminUserIdId = getSessionUserIdId();
    } else {
      throw new RestException("User '" + permissionChecker.getUserName() + "'"
          + " is not allowed to get list of certificate users.", 403);
    }

    long startTime = System.currentTimeMillis();

    // The result object
    Map<String, Object> resultMap = new HashMap<String, Object>();

    // The filter parameter for personal or organizational names
    String filterValue = StringUtil.trimToNull(getFirstParamValue(new String[]{"name"}));
    String queryInfo = null;
    if (null != filterValue) {
      queryInfo = "'name=" + (filterValue = filterValue.toLowerCase()) + "'";
    }

    UserId userIdBo = createUserIdQuery(adminUserIdId, 1, sc, conn);

    // Get the required start and the maximum length of the list
    // (null if the whole list shall be rendered).
    Long resultListStartIndex = getResultListStartIndex();
    // With a page size set, the query fetches start + maxLen rows, for example start 20 and maxLen
    // 10 gives 30. Rows below the start index are skipped in the loop.
    Long resultListMaxLen = getResultListMaxLen();
    if (null != resultListMaxLen) {
      long max = resultListMaxLen;
      if (null != resultListStartIndex) {
        max += resultListStartIndex;
      }
      userIdBo.setMaxBoNr(max);
      progressMax = max;
    } else {
      progressMax = 100L;
    }
    progress = 0L;
    nameOverride = "Query database for matching UserIds";

    // Query the UserIds from the database.
    UserIdService userIdDao = new UserIdService(sc, getIdentityProvider());
    List<UserId> userIds = userIdDao.findByExample(userIdBo, conn);

    // The number of listed UserIds
    long overallListedUserIds = 0;
    // The total number of matching UserIds
    long overallUserIds = userIds.size();
    Map<String, Object> userIdMap = new LinkedHashMap<String, Object>();
    resultMap.put("userids", userIdMap);
    nameOverride = "Query database for overall number of matching UserIds";

    // Do we have any results?
    if (overallUserIds > 0) {

      // In general the whole list must be loaded and rendered. This can be overwritten
      // to load and render only a certain interval from the list. In order to compute
      // the number of all UserIds for this query the selected interval size must
      // be removed from the query.
      if (null != resultListMaxLen) {
        // Count all matching UserIds in the database.
        userIdBo.setMaxBoNr(0L);
        userIdBo.setOrderBy(null);
        overallUserIds = userIdDao.countBo(userIdBo, conn);

        // Inform the browser that the list contains more UserIds than the max number.
        Logger.logTrace("The query for UserIds has " + overallUserIds
            + " results but only the first " + resultListMaxLen
            + " will be returned to the browser since the browser did not want the whole list.");
      }

      // The start index value
      long indexValue = 0L;
      if (null != resultListStartIndex) {
        indexValue = resultListStartIndex;
      }

      try {
        long userIdIndex = 0;
        if (!userIds.isEmpty()) {

          PersonDao personDao = new PersonDao(sc, getIdentityProvider());
          // First query list of all UserIds from the database that match the query
          for (UserId userIdBo2 : userIds) {

            // We will not simply stop executing the query. Instead we throw an exception.
            if (canceled) {
              throw new ServiceException("The retrieval of UserIds was canceled");
            }

            if (userIdIndex >= indexValue) {
              // Retrieve UserIds starting at the required start index.

              // read organizational and personal data of the person
              Person person = personDao.getById(userIdBo2.getPersonId(), conn);

              // apply filter on person if name filter was specified
              if (filterValue != null) {
                boolean match = false;
                for (String name : new String[]{person.getFirstName(), person.getLastName(),
                    person.getEmail(), person.getOrganizationName()}) {
                  if (name != null) {
                    if (name.toLowerCase().contains(filterValue)) {
                      match = true;
                      break;
                    }
                  }
                }
                if (!match) {
                  continue;
                }
              }

              Map<String, Object> details = toMap(userIdBo2);
              // All result[k][v][userids][number] maps are multiplexed into a single map and
              // stored in result[k][v][userids] under their "number" key.
              // In our case we store the user id integer id as string as the 'key' of each
              // individual result map.
              details.put("person", toMap(person, userIdBo2.getId(), conn));
              details.put("status", getUserStatusDetails(userIdBo2.getId(), false, sc, conn));

              userIdMap.put(userIdBo2.getId().toString(), details);

              // Count the listed UserIds
              ++overallListedUserIds;

              if (overallListedUserIds % 100 == 0) {
                Logger.logTrace("So far " + overallListedUserIds + " UserIds"
                    + " match the query.");
              }
            }

            ++userIdIndex;
          }
        }

        Logger.logTrace("Overall " + overallListedUserIds + " UserIds"
            + " match the query.");
      } catch (Exception e) {
        // user is going away and/or unexpected exception
        Logger.logException(e);
        throw new ServiceException("Failed to generate a REST response list"
            + " for the matching UserIds found in the database: " + e.getMessage());
      }
    }

    long diffTimeMillis = (System.currentTimeMillis() - startTime);
    // now dump request execution time so that we have some stats in the logfiles
    if (queryInfo != null) {
      Logger.logInfo("REST '" + getResourcePath() + "' in " + diffTimeMillis
          + " milliseconds processed with filter " + queryInfo);
    } else {
      Logger.logInfo("REST '" + getResourcePath() + "' in " + diffTimeMillis
          + " milliseconds processed with no filter.");
    }

    // store information about the listed array size in the result
    if (isResultCountRequested()) {
      resultMap.put("overallResultCount", overallUserIds);
      resultMap.put("resultListMaxLen", resultListMaxLen);
      resultMap.put("resultListStartIndex", resultListStartIndex);
    }
    return resultMap;
  }


  /**
   * This method returns the details of a user.
   *
   * @param userIdId
   *          The user's ID
   * @param sc
   *          The web-service call context.
   * @param conn
   *          The database connection to be used
   * @throws SQLException
   *           If a SQL failure occurs
   * @throws RestException
   *           If the caller is not allowed to get the details
   * @throws ServiceException
   *           If the underlying database call fails
   */
  private final Map<String, Object> getUserDetails(final long userIdId, final RequestContext sc, final Connection conn)
      throws SQLException, ConfigException, SecSignerException, SecResultException {

    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.User.getUserDetails", sc, conn)) {
      throw new RestException("User '" + permissionChecker.getUserName() + "'"
          + " is not allowed to get details of smartcard user.", 403);
    }

    // Read the UserId's basic data
    UserId userIdBo = new UserIdService(sc, getIdentityProvider()).findUserId(userIdId, conn);
    checkAccess(userIdBo);

    Map<String, Object> list = new HashMap<String, Object>();

    Map<String, Object> details = toMap(userIdBo);

    // The role groups of the user, each nested under its name.
    if (hasInfoParam("groups")) {
      Map<String, Object> summary = new HashMap<String, Object>();

      UserGroupDao groupDao = new UserGroupDao(sc, getIdentityProvider());
      UserGroupExtGroupMapDao genGroupDao = new UserGroupExtGroupMapDao(sc, getIdentityProvider());
      // go through the list of groups of the certificate user
      for (UserGroup userGroup : groupDao.findByUserIdWithOptions(userIdId, false, true, conn)) {
        // now, map each group object to the textual form shown in the details
        summary.put(userGroup.getName(), toMap(userGroup, groupDao, genGroupDao, conn));
      }

      // When only one info tab is requested, just that section is returned, without the user-id
      // wrapper map.
      if (hasOnlyInfoParam("groups")) {
        return summary;
      }
      details.put("groups", summary);
    }


    if (hasInfoParam("status")) {
      Map<String, Object> summary = getUserStatusDetails(userIdBo.getId(), true, sc, conn);
      if (hasOnlyInfoParam("status")) {
        return summary;
      }
      details.put("status", summary);
    }

    // The person's summary information (name, contact data).
    if (hasInfoParam("person")) {
      // The person object
      Person person;
      PersonDao personDao = new PersonDao(sc, getIdentityProvider());
      // A user without a person gets an empty Person, so the details can still be built.
      if (userIdBo.getPersonId() == null) {
        Logger.logWarning("User " + userIdId + " has no person. Person id is null");
        person = new Person();
      } else {
        person = personDao.getById(userIdBo.getPersonId(), conn);
      }

      Map<String, Object> summary = toMap(person, userIdBo.getId(), conn);
      if (requiresFourEyesPrinciple(RestMethodNames.userPersonDataMethods, sc, conn)) {
        addShadowData(summary, sc, conn);
      }

      if (hasOnlyInfoParam("person")) {
        return summary;
      }
      details.put("person", summary);
    }


    if (hasInfoParam("extdata")) {
      // Load the list of external person data for the user
      Pair<Map<String, Object>, String> contact = getExtPersonData(userIdBo.getId(), sc, conn);
      Map<String, Object> summary = contact.getKey();

      if (hasOnlyInfoParam("extdata")) {
        return summary;
      }
      details.put("extdata", summary);

      String guidsList = contact.getValue();
      Map<String, Object> extGuidInfo = new HashMap<String, Object>();
      extGuidInfo.put("extguids", guidsList);
      details.put("extguidmap", extGuidInfo);
    }

    if (hasInfoParam("certificate")) {
      Map<String, Object> summary = getCertificates(userIdId, sc, conn);
      details.put("certificate", summary);
    }

    list.put(Long.toString(userIdId), details);
    return list;
  }


  /**
   * add shadow data to person data
   */
  protected void addShadowData(final Map<String, Object> personDetails, final RequestContext sc, final Connection conn)
      throws SQLException, ConfigException, SecSignerException, SecResultException {
    // Try to read shadow data for person data
    try {
      PersonShadowManager shadowDao = new PersonShadowManager(sc, getIdentityProvider());
      if (personDetails.get("personid") != null) {
        PersonShadow personShadow = shadowDao.getShadowForPerson(
            (Long) personDetails.get("personid"), getOrgId(), conn);
        if (personShadow != null) {
          personDetails.put("shadow", toMap(personShadow));
        }
      }
    } catch (ServiceException e) {
      // Status 2 from the shadow lookup is treated as "no shadow" and ignored. Every other service
      // error is rethrown.
      if (e.getStatus() != 2) {
        throw e;
      }
    }

    // Retrieve shadow data of contact details
    ContactShadowBl contactShadowDao = new ContactShadowBl(sc, getIdentityProvider());
    List<Map<String, Object>> contactList = (List<Map<String, Object>>) personDetails.get("contact");
    // This loop assumes the person map always has a "contact" list; without one it throws a
    // NullPointerException.
    for (Map<String, Object> contactData : contactList) {
      try {
        if (contactData.get("id") != null) {
          ContactShadow contactShadow = contactShadowDao.getShadowByContact(getLong("id", contactData),
              getOrgId(), conn);
          if (contactShadow != null) {
            contactData.put("shadow", toMap(contactShadow, conn));
          }
        }
      } catch (ServiceException e) {
        if (e.getStatus() != 2) {
          throw e;
        }
      }
    }
  }


  /**
   * creates the UserId query bean
   */
  protected UserId createUserIdQuery(final Long userIdId, final int userIdType, final RequestContext sc,
      final Connection conn) throws SQLException, ConfigException, SecSignerException, SecResultException {

    UserId userIdBo;

    // Retrieve the organizational ID
    Long orgId = getOrgId();

    // Limit the resultset
    if (null != userIdId) {
      // When an admin UserId id is given, the query is built by the certificate-profile helper
      // instead of being a plain org-wide query of this user type.
      userIdBo = CertProfileDao.buildUserCertificateQuery(userIdId, orgId, userIdType, conn);
    } else {
      // An org-wide query needs an org id. Without one the code throws an SQLException, not a
      // RestException.
      if (orgId == null) {
        throw new SQLException("No orgId given.");
      } else {
        // no user specified ==> get a list of all users of so managed organization
        userIdBo = new UserId();
        userIdBo.setOrgId(orgId);
        userIdBo.setUserIdTypeId((long) userIdType);
      }
    }

    // the order by parameters of the request. default: order by userIdId
    String orderField = getSortColumn("UserIdId");
    // Sorting is descending by default unless the order field is UserIdId, which sorts ascending
    // by default.
    boolean ascending = getSortAsc(!"UserIdId".equalsIgnoreCase(orderField));

    // Get the filter parameter for the personal or organizational names
    String filterValue = getFirstParamValue(new String[]{"name"});

    // Apply filter on name values
    if (StringUtil.isNotEmpty(filterValue)) {
      Person personQuery = new Person();
      Person selectFields = new Person();
      selectFields.setId(1L);
      personQuery.remove(selectFields);
      personQuery.setTableNameForNestedSelect("Person");
      try {
        // 12: IN condition
        userIdBo.addCondition("personId", 12, personQuery);
      } catch (BoException e) {
        Logger.logException(e);
        throw new ServiceException("Cannot set pattern IN condition for userIdId to"
          + " find users matching the name  '" + filterValue + "' in org with ID '" + orgId + "': "
          + e.getMessage(), e);
      }

      try {
        // 23: lower case function, 5: LIKE condition
        personQuery.addWhereFunctionPattern("firstName", 23);
        personQuery.addCondition("firstName", 5, '%'
            + filterValue.toLowerCase() + '%');
        Person lastNameQuery = new Person();
        lastNameQuery.addWhereFunctionPattern("lastName", 23);
        lastNameQuery.addCondition("lastName", 5, '%'
            + filterValue.toLowerCase() + '%');
        personQuery.removeLink(lastNameQuery);
        Person emailQuery = new Person();
        emailQuery.addWhereFunctionPattern("email", 23);
        emailQuery.addCondition("email", 5, '%'
            + filterValue.toLowerCase() + '%');
        personQuery.removeLink(emailQuery);
        Person organizationQuery = new Person();
        organizationQuery.addWhereFunctionPattern("organizationName", 23);
        organizationQuery.addCondition("organizationName", 5, '%'
            + filterValue.toLowerCase() + '%');
        personQuery.removeLink(organizationQuery);
      } catch (BoException e) {
        Logger.logException(e);
        throw new ServiceException("Cannot set pattern LIKE condition for persons to"
            + " find users matching the name  '" + filterValue + "' in org with ID '" + orgId + "': "
            + e.getMessage(), e);
      }

    }

    // Update sort order
    if (null != orderField) {
      userIdBo.setOrderBy(orderField + " " + (ascending ? "ASC" : "DESC"));
    }
    return userIdBo;
  }


  /**
   * Returns all external person data that have been attached to a given user.
   *
   * @param userIdId
   *          The ID of the user whose external person data is to be loaded
   * @throws SQLException
   *           If a SQL failure occurs
   * @throws ServiceException
   *           If the database query fails
   */
  private final Pair<Map<String, Object>, String> getExtPersonData(final Long userIdId, final RequestContext sc,
      final Connection conn) throws SQLException, ConfigException, SecSignerException, SecResultException {

    // Map the external id types on their specific map keys
    Map<String, Object> details = new HashMap<String, Object>();
    ExtPersonDataDao dao = new ExtPersonDataDao(sc, getIdentityProvider());

    // Retrieve user and his person
    Person person = getPerson(userIdId, sc, conn);

    // The list of ext guids
    List<String> extGuids = new ArrayList<String>();

    if (person != null) {
      Long personId = person.getId();

      // Retrieve all external identifiers related to the user
      for (Map.Entry<String, Integer> entry : extPersonFieldTypes.entrySet()) {
        // Load entries for given external field type
        int fieldType = entry.getValue();
        List<ExtPersonData> list = dao.findByPersonAndType(personId, fieldType, conn);

        // GUIDs (type 11) may have many entries and are gathered into a quoted list string. Every
        // other type must have at most one entry, or the request fails with 500.
        if (fieldType == 11) {
          // Only copy the value from the GUIDs into a separate list.
          for (ExtPersonData extData : list) {
            String extDataValue = extData.getContent();
            if (null != extDataValue) {
              extGuids.add("\"" + StringUtil.escapeXmlAttribute(extDataValue) + "\"");
            }
          }
        } else if (!list.isEmpty()) {
          // There are attributes of the given external type for that personality.
          // Map the entry to its name in the map
          if (list.size() > 1) {
            throw new RestException("Cannot return the user's external person data, "
                + "since they have " + list.size() + " entries of type "
                + fieldType + ".", 500);
          }
          details.put(entry.getKey(), list.get(0).getContent());
        }
      }
    }

    // The key holds one value per single-valued type. The value is the GUID list rendered through
    // List.toString, for example ["a", "b"].
    return new Pair<Map<String, Object>, String>(details, extGuids.toString());
  }


  /**
   * Loads all certificates of the user and returns them in the result map
   */
  protected Map<String, Object> getCertificates(final Long userIdId, final RequestContext sc,
      final Connection conn) throws SQLException, ConfigException, SecSignerException, SecResultException {

    Map<Long, UserCertificate> certs = new HashMap<Long, UserCertificate>();

    // Retrieve the soft-signing units for the user
    List<SoftSignUnit> softSignUnits = new SoftSignUnitDao(sc, getIdentityProvider()).findSoftSignUnits(
        false, userIdId, null, getOrgId(), true, true, null, conn);
    if (null != softSignUnits) {
      // The user has soft-signing. Add the software certificates to the set.
      for (SoftSignUnit set : softSignUnits) {
        // Build a proxy of the certificate and add it to the result set.
        UserCertificate userCert = new UserCertificate();
        userCert.setCertificate(set.getCert());
        userCert.setCertificateTypeId(1L);
        userCert.setUserCertSourceId(1L);
        userCert.setSoftSignUnitId(set.getId());

        // Add it to the map
        certs.put(PemUtils.computeCertificateId(userCert), userCert);
      }
    }

    // Load the stored certificates of the user
    List<UserCertificate> userCertificates = new UserCertificateManager(sc, getIdentityProvider())
        .getUserCertificatesByUserIdAndType(conn, userIdId, null);
    if (null != userCertificates) {
      // Put the certificates into the certificate set mapped by their ID key
      for (UserCertificate userCert : userCertificates) {
        certs.put(userCert.getId(), userCert);
      }
    }

    // Finally render the certificates to the map
    Map<String, Object> result = new HashMap<String, Object>();
    for (Map.Entry<Long, UserCertificate> entry : certs.entrySet()) {
      UserCertificate userCert = entry.getValue();
      Map<String, Object> details = toMap(userCert, true);
      result.put(entry.getKey().toString(), details);
    }
    return result;
  }


  /**
   * returns details of user status
   */
  protected Map<String, Object> getUserStatusDetails(final Long userIdId, final boolean getDetailsOfId,
      final RequestContext sc, final Connection conn) throws SQLException, ConfigException, SecSignerException, SecResultException {

    // Retrieve current status
    UserStatusDao dao1 = new UserStatusDao(sc, getIdentityProvider());
    UserStatus status = dao1.getLastUserStatus(conn, userIdId);
    Map<String, Object> summary = toMap(status, sc, conn, getDetailsOfId);

    // Under four-eyes mode, a pending status change is added under "shadow". The list renders this
    // as the %shadowuserstatus% flag.
    if (requiresFourEyesPrinciple(userStatusMethods, sc, conn)) {
      // User has 4 eyes principle. Check shadow database for new status.
      UserStatusShadowDao dao = new UserStatusShadowDao(sc, getIdentityProvider());
      UserStatusShadow shadow = dao.getShadowByUserIdAndOrg(userIdId, getOrgId(), conn);
      if (shadow != null) {
        // Add new user status that needs to be confirmed to details
        Map<String, Object> shadowDetails = toMap(shadow);
        summary.put("shadow", shadowDetails);
      }
    }
    return summary;
  }


  /**
   * update user role groups
   */
  protected void updateUserRole(final Long userIdId, final RequestContext sc, final Connection conn)
      throws SQLException, ConfigException, SecSignerException, SecResultException {

    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserRole", sc, conn)) {
      throw new RestException("User '" + permissionChecker.getUserName() + "'"
          + " is not allowed to update secsign id usergroups.", 403);
    }

    Logger.logInfo("Update user role for user  '" + userIdId + "'.");
    updateUserGroups(userIdId, sc, conn);
  }


  /**
   * update user groups
   */
  protected void updateUserGroups(final Long userIdId, final RequestContext sc, final Connection conn)
      throws SQLException, SecSignerException, SecResultException {

    // Get the the parameter that indicates that user roles shall be added to the
    // user ID's roles.
    Boolean isAdd = Boolean.valueOf(getFirstParamValue(new String[]{"add"}));

    // Copy the new role names from the process variables to the roles set
    List<String> roles;
    try {
      roles = getParamStrings("groups");
    } catch (Exception e) {
      Logger.logExceptionWithMessage(e, "Cannot get usergroups of user with id '"
          + userIdId + "' :" + e.getMessage());
      throw new RestException("User groups of user cannot be updated: " + e.getMessage(), 500);
    }

    // An empty "groups" list falls back to "groupids". Each id is looked up in the current org and
    // turned into a group name; an unknown id fails here.
    if (CollectionUtils.isEmpty(roles)) {
      // Name of group is not known ==> try groupids parameter
      List<String> list = getParamStrings("groupids");
      if (!CollectionUtils.isEmpty(list)) {
        roles = new ArrayList<String>();
        // The group ids are looked up in the target organisation
        Long orgId = getOrgId();
        UserGroupDao dao = new UserGroupDao(sc, getIdentityProvider());
        for (String groupId : list) {
          UserGroup group = dao.findByIdAndOrg(Long.valueOf(groupId),
              orgId, conn);
          roles.add(group.getName());
        }
      }
    }

    // With no names from either parameter, roles may still be null, and setUserGroups cannot take
    // a null list.
    setUserGroups(userIdId, roles, isAdd, sc, conn);
  }


  /**
   * set new usergroups of user
   */
  protected void setUserGroups(final Long userIdId,
      List<String> groups, boolean isAdd, final RequestContext sc, final Connection conn)
      throws SQLException, SecSignerException, SecResultException {

    // Copy the new role names from the process variables to the roles set
    HashSet<String> newRoles = new HashSet<String>(groups);
    if (isAdd) {
      // Add groups to existing ones. Get current groups.
      UserGroupDao dao = new UserGroupDao(sc, getIdentityProvider());
      try {
        List<UserGroup> currentGroups = dao.findByUserIdWithOptions(userIdId, false, false, conn);
        for (UserGroup userGroup : currentGroups) {
          // When merging with the current groups, groups named Anonymous (or with a null name) are
          // skipped, so the update removes the user from them.
          if (userGroup.getName() == null || userGroup.getName().equalsIgnoreCase("Anonymous")) {
            Logger.logWarning("User was member of the group 'Anonymous' which is not allowed."
              + " Ignore this group to remove user as a member.");
          } else {
            newRoles.add(userGroup.getName());
          }
        }
      } catch (ServiceException e) {
        Logger.logExceptionWithMessage(e,
            "Cannot get usergroups of user with id '" + userIdId + "' :" + e.getMessage());
        throw new RestException("User groups of user cannot be updated: " + e.getMessage(), 500);
      }
    }

    // A SysAdmin editing their own groups keeps SysAdmin even when it is left out of the request.
    // This means an admin cannot lock themselves out of administration.
    if (getSessionUserIdId().equals(userIdId)
        && isSysAdmin(sc, conn) && !newRoles.contains("SysAdmin")) {
      // A SysAdmin updating his own roles cannot remove himself from the SysAdmin role.
      Logger.logWarning("The current logged in admin user cannot quit memebership of group SysAdmin itself.");
      newRoles.add("SysAdmin");
      logMessage(translate("50011478"));
    }
    String[] roleNames = newRoles.toArray(new String[0]);

    UpdateUserRoleRequest addtogroup = new UpdateUserRoleRequest();
    addtogroup.setUserId(userIdId);
    addtogroup.setRoles(roleNames);
    addtogroup.setOrgId(getOrgId());

    UserRoleDao adder = new UserRoleDao(sc, getIdentityProvider());
    KeyResponse response;
    try {
      response = adder.updateUserRoles(conn, addtogroup);
    } catch (Exception e) {
      Logger.logException(e);
      throw new RestException("User groups of user cannot be updated: " + e.getMessage(), 500);
    }
    checkResponse(response);

    // Permissions are reloaded after the group change, and the cached UserId is evicted, so later
    // checks see the new roles.
    permissionChecker.refreshPermissions();

    // Remove UserID object from object cache
    SecAppServerThread.clearPermissionCache(new Long[]{userIdId});
  }


  /**
   * update users status
   */
  protected void updateUserStatus(final Long userIdId, UserStatus currentStatus, final RequestContext sc,
      final Connection conn) throws SQLException, ConfigException, SecSignerException, SecResultException { // NOSONAR Complexcity

    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.User.updateUserStatus", sc, conn)) {
      throw new RestException("User '" + permissionChecker.getUserName() + "'"
          + " is not allowed to update secsign id status.", 403);
    }

    // Get the user status
    int status = Integer.parseInt(getFirstParamValue(new String[]{"status"}));

    // Get the user's status description
    String description = StringUtil.nonNullOrEmpty(getFirstParamValue(new String[]{"justification"}));

    Logger.logInfo("Update user status for user  '" + userIdId + "'"
        + " to " + UserStatus.getUserStatusAsString(status) + ".");
    changeUserStatus(userIdId, null, currentStatus, status, description, sc, conn);
  }


  /**
   * change users status
   */
  protected void changeUserStatus(final Long userIdId, final SecSignID secsignid, // NOSONAR Complexcity
      UserStatus currentStatus, final int status, final String description,
      final RequestContext sc, final Connection conn) throws SQLException, SecSignerException, SecResultException {

    UserStatusDao dao1 = new UserStatusDao(sc, getIdentityProvider());

    if (currentStatus == null) {
      currentStatus = dao1.getLastUserStatus(conn, userIdId);
    }
    int oldStatus = currentStatus.getUserStatusTypeId().intValue();

    // unlockall is true only when the user is leaving status 6. Only then does an unlock to 1
    // trigger the external-data check and the BBS export in applyUserStatus.
    boolean unlockall = oldStatus == 6;

    // The permission set depends on the runtime class's simple name, so subclasses named SecSignId
    // or PINAccount check their own permission names instead of the User ones.
    String classname = getRequestName().toLowerCase();
    // Check permission for PIN account to set the status
    List<String> permissions = new ArrayList<String>();
    // Check if user is allowed to update status.
    // This is a mandatory requirement independent of special status updates
    // like "lock" (status = uess blocked) or "unlock" (status = user status active)
    if (classname.equals("secsignid")) {
      permissions.add("welroren.secsignid.rest.v1.SecSignId.updateUserStatus");
      switch (status) {
      case 1:
      case 6:
        permissions.add("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID");
        break;
      case 2:
        permissions.add("welroren.secsignid.rest.v1.SecSignId.blockSecSignID");
        break;
      case 3:
        permissions.add("welroren.secsignid.rest.v1.SecSignId.lockIrrevocably");
        break;
      default:
        break;
      }
    } else if (classname.equals("pinaccount")) {
      permissions.add("welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus");
      if (status == 2) {
        permissions.add("welroren.secsignid.rest.v1.PINAccount.lockUser");
      } else if (status == 1) {
        permissions.add("welroren.secsignid.rest.v1.PINAccount.unlockUser");
      }
    } else {
      permissions.add("welroren.secsignid.rest.v1.User.updateUserStatus");
      if (status == 2) {
        permissions.add("welroren.secsignid.rest.v1.User.lockUser");
      } else if (status == 1) {
        permissions.add("welroren.secsignid.rest.v1.User.unlockUser");
      }
    }

    // requiresFourEyesPrinciple is asked about the whole permission list collected above. Adding
    // or removing entries there can switch confirmation on or off for a status.
    boolean fourEyesPrinciple = requiresFourEyesPrinciple(permissions.toArray(new String[0]), sc, conn);
    long countAccountAdmins = countAccountAdmins(conn);

    // Check if update needs to be confirmed
    if (fourEyesPrinciple && countAccountAdmins >= 2) { // DO NOT change this, it is a check for several admins
      // Check in shadow table
      Logger.logTrace("Check user status change for secsign id and user four 4 eyes principle.");
      UserStatusShadowDao shadowDao = new UserStatusShadowDao(sc, getIdentityProvider());

      // Statuses 0 and 5 skip confirmation. Any pending shadow is dropped first, so a stale
      // request cannot be confirmed later against the new status.
      if (status == 0
          || status == 5) {
        // We do not need 4 eyes principle to reset or start a new blocking process
        Logger.logTrace("New user status is '" + UserStatus.getUserStatusAsString(status)
            + "' and does not use 4 eyes principle");

        long n = shadowDao
            .deleteShadowsByUserIdAndOrg(userIdId, getOrgId(), conn);
        Logger.logTrace("Deleted " + n + " entries in userstatus shadow table"
            + " to update the status to '" + UserStatus.getUserStatusAsString(status)
            + "'");

        applyUserStatus(userIdId, secsignid, currentStatus, status, description,
            permissionChecker.getCurrentUser().getUserIdId(), null,
            false, sc, conn);

      } else {
        // Check if new status is stored in shadow
        Logger.logTrace("Store userstatus change from "
            + UserStatus.getUserStatusAsString(oldStatus)
            + " to "
            + UserStatus.getUserStatusAsString(status)
            + " for user '"
            + currentStatus.getUserIdId() + "' in shadow database table.");
        UserStatusShadow shadow = shadowDao.createShadow(currentStatus);
        UserStatusShadow shadowStatus = shadowDao.getShadowByUserIdAndOrg(userIdId, getOrgId(),
            conn);
        Long userId = getSessionUserIdId();
        // Comparing the shadow status type with the requested status decides the branch. A
        // mismatch (or no shadow) records a pending change; a match means a second admin confirms
        // the change made by the first.
        if (shadowStatus == null
            || shadowStatus.getUserStatusTypeId() != status) {
          // There is no shadow status or it does not match the new status.
          // Insert new shadowstatus
          if (status == 6) {
            // Status 'To be unlocked' need a second step
            shadow.setUserStatusTypeId(1L);
            // Immediately set status to active
            applyUserStatus(userIdId, secsignid, currentStatus, 6,
                description, userId, null, false, sc, conn);
          } else {
            // Set new status in shadow table
            shadow.setUserStatusTypeId((long) status);
          }
          shadow.setStatusDescription(description);
          shadow.setShadowCreatedBy(userId);
          shadow.setShadowOrgId(getOrgId());
          shadow.setShadowActionType(ActionType.ACTION_TYPE_2);
          shadow.setShadowDateCreated(new Date());

          try {
            shadowDao.insert(shadow, conn);
          } catch (BoException e) {
            Logger.logException(e);
            throw internalError("Cannot store user status of user '" + currentStatus.getUserIdId()
                + "' in shadow table", e);
          } catch (SQLIntegrityConstraintViolationException e) {
            Logger.logException(e);
            throw new RestException("Cannot update user status of user '" + currentStatus.getUserIdId()
                + "' because another update needs to be confirmed first", 409);
          }
        } else {
          Logger.logTrace("New user status is '" + UserStatus.getUserStatusAsString(status)
              + "' and is checked immediatly for 4 eyes principle.");
          // Confirm new status set by another admin.
          Long shadowUserId = shadowStatus.getShadowCreatedBy();
          if (shadowUserId != null) {
            // The admin who created the shadow may not confirm it. A pending change always needs a
            // different user as the second pair of eyes.
            if (shadowUserId.equals(userId)) {
              // Throw exception that user cannot confirm his own intial update request.
              throw new RestException(translate("50011748"),
                  403);
            }
          }

          // Remove shadow entry
          long n = shadowDao.deleteShadowsByUserIdAndOrg(userIdId, getOrgId(), conn);
          Logger.logTrace("Deleted " + n + " entries in userstatus shadow table"
              + " to update the status to '"
              + UserStatus.getUserStatusAsString(status) + "'");

          // The shadow creator is passed as the start user and the confirming admin as the end
          // user, so both show up in the status change. unlockall comes from the status that was
          // current before the change.
          applyUserStatus(userIdId, secsignid, currentStatus, status, description,
              shadowUserId, userId, unlockall, sc, conn);
        }
      }
    } else {
      // Delete entries in shadow table. They are not needed
      long n = new UserStatusShadowDao(sc, getIdentityProvider()).deleteShadowsByUserIdAndOrg(userIdId,
          getOrgId(), conn);
      Logger.logTrace("Deleted " + n + " entries in userstatus shadow table"
          + " to update the status to '" + UserStatus.getUserStatusAsString(status)
          + "'");

      // If the status did not change, yet, we do nothing here.
      if (oldStatus != status) {
        // We can update the status immediately
        applyUserStatus(userIdId, secsignid, currentStatus, status, description, getSessionUserIdId(),
            null, unlockall, sc, conn);
      }
    }
  }


  /**
   * apply (new) user status
   */
  protected void applyUserStatus(final Long userIdId, // NOSONAR Complexcity
      final SecSignID secsignid, final UserStatus currentStatus, final int status,
      final String description, final Long startUserId, final Long endUserId,
      final boolean unlockall, final RequestContext sc, final Connection conn)
      throws SQLException, SecSignerException, SecResultException {

    // This is a no-op when the status would not change. The confirm path relies on it when the
    // status was already applied, as with status 6.
    if (currentStatus.getUserStatusTypeId().intValue() == status) {
      // User status is equal to status. Do nothing.
      return;
    }

    // Statuses 2, 1 and 3 go through the mobile auth service only when a SecSignID is given.
    // Without one they fall through to the generic UserStatusDao branch below.
    if (secsignid != null && status == 2) {
      try {
        getMobileAuthService().lockSecSignId(secsignid, startUserId, endUserId, null,
            description, true, conn);
      } catch (AuthSessionException e) {
        Logger.logException(e);
        throw new RestException("Cannot lock secsign id: " + e.getMessage(), 400);
      }
    } else if (secsignid != null && status == 1) {
      try {
        getMobileAuthService().unlockSecSignId(secsignid, startUserId, endUserId, null,
            description, true, conn);
      } catch (AuthSessionException e) {
        Logger.logException(e);
        throw new RestException("Cannot set secsign id active: " + e.getMessage(), 400);
      }
    } else if (secsignid != null && status == 3) {
      try {
        InetAddress requestor = getRestClientAddress();
        String httpsessionId = session == null ? null : session.getIdentifier();
        getMobileAuthService().lockSecSignIdIrrevocably(secsignid, description, startUserId,
            endUserId, null, requestor, httpsessionId, true, conn);
      } catch (AuthSessionException e) {
        Logger.logException(e);
        throw new RestException("Cannot lock irrecoverably secsign id: "
            + e.getMessage(), 400);
      }
    } else {
      UserStatusDao dao = new UserStatusDao(sc, getIdentityProvider());

      if (status == 0) {
        // Start or restart event
        try {
          dao.applyUserStatus(conn, currentStatus, 0L,
              description, startUserId, endUserId);
        } catch (Exception e) {
          Logger.logExceptionWithMessage(e, "Cannot reset user status to 'not active': "
              + e.getMessage());
          throw new RestException("User status of secsign id cannot be updated: "
              + e.getMessage(), 500);
        }

      } else {
        UpdateUserStatusRequest request = new UpdateUserStatusRequest();
        request.setUserId(userIdId);
        request.setStatus(status);
        request.setReason(description);
        request.setStartTime(startUserId);
        request.setEndTime(endUserId);

        ArchiveSignatureResponse response;
        try {
          response = dao.changeUserStatus(request, conn);
          checkResponse(response);
        } catch (RestException e) {
          throw e;
        } catch (Exception e) {
          Logger.logException(e);
          throw new RestException("User status of secsign id cannot be updated: " + e.getMessage(), 500);
        }
      }
    }

    // After an unlock from status 6, user data is exported to BBS only when ext attribute 17 is
    // empty for this user and a BBS system is configured.
    if (unlockall && secsignid != null
        && status == 1) {
      // Export the user data to BBS unless the user is an 'intern' user.
      SecSignIdBL secSignIdDao = new SecSignIdBL(sc, getIdentityProvider());
        // Get ext attribute 17 (ExternalEmployeeNo)
        ExtPersonData extPersonData;
        try {
          Long orgId = secsignid.getOrgId();
          extPersonData = secSignIdDao.getExtPersonDataForSecSignId(secsignid.getUserName(),
              orgId, 17L, conn);
        } catch (BoException e) {
          String errorMsg = "Could not get ext person data of type 'External Employee Number'"
              + " to check if user is 'intern' user";
          Logger.logExceptionWithMessage(e, errorMsg + ": " + e.getMessage());
          throw internalError(errorMsg, e);
        }
        // If user is 'intern' user (extAttributeValue is set), then no data shall be exported to BBS.
        if (extPersonData == null || StringUtil.isNullOrEmpty(extPersonData.getContent())) {
          // Check if user data shall be exported to BBS.
          String bbsSystem = sc.getSettings().getBbsUrl1();
          Logger.logTrace("User data shall be exported to BBS system '" + bbsSystem
              + "' to activate user '" + secsignid + "'.");
          if (bbsSystem != null) {
            try {
              getMobileAuthService().exportUserData(secsignid, startUserId, endUserId, true, true, conn);
            } catch (ServiceException e) {
              // Export status codes 4700 and 4701 are reported as a client error (400); every
              // other export failure becomes a server error.
              if (e.getStatus() == 4700
                  || e.getStatus() == 4701) {
                throw new RestException(e.getMessage(), 400, e);
              }
              throw internalError("Could not export data to BBS", e);
            } catch (Exception e) {
              throw internalError("Could not export data to BBS", e);
            }
          }
        }
    }
  }


  /**
   * update user person data
   */
  protected void updateUserPersonData(final Long userIdId, final boolean isPerson, final RequestContext sc,
      final Connection conn) throws SQLException, ConfigException, SecSignerException, SecResultException {

    String classname = getFirstParamValue(new String[]{"classname"});
    if ("secsignid".equalsIgnoreCase(classname)) {
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData", sc, conn)) {
        throw new RestException("User '" + permissionChecker.getUserName() + "'"
            + " is not allowed to update person or contact data.", 403);
      }
    } else {
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.User.updateUserPersonData", sc, conn)) {
        throw new RestException("User '" + permissionChecker.getUserName() + "'"
            + " is not allowed to update person or contact data.", 403);
      }
    }

    // Retrieve the person or contact data parameters and update them
    storePersonOrContact(userIdId, isPerson, sc, conn);
  }


  /**
   * store person or contact
   */
  private final void storePersonOrContact(final Long userIdId, // NOSONAR Complexcity
      final boolean isPerson, final RequestContext sc, final Connection conn)
      throws SQLException, ConfigException, SecSignerException, SecResultException {

    UserId userIdBo = getUserId(userIdId, true, sc, conn);
    checkAccess(userIdBo);

    // Retrieve person ID as just mapped key of the parameter map.
    Long personId = Long.valueOf(getFirstParamValue(new String[]{"personid"}));

    PersonDao personDao = new PersonDao(sc, getIdentityProvider());

    // Retrieve person who is supposed to be updated
    Person person = personDao.getById(personId, conn);

    // Check if user's person has the person id of the update
    if (!userIdBo.getPersonId().equals(personId)) {
      throw new RestException("Person data does not belong to user", 400);
    }

    // Check if shadow database is needed
    boolean verify4thEyesPrinciple = requiresFourEyesPrinciple(RestMethodNames.updatePersonDataMethods, sc, conn);

    if (isPerson) {
      // Update the person's fields from the request parameters
      person.setFirstName(getFirstParamValue(new String[]{"firstname"}));
      person.setLastName(getFirstParamValue(new String[]{"lastname"}));
      person.setEmail(getFirstParamValue(new String[]{"email"}));
      person.setNationality(getFirstParamValue(new String[]{"nationality"}));
      person.setBirthFamilyName(getFirstParamValue(new String[]{"birthfamilyname"}));
      String birthDate = getFirstParamValue(new String[]{"birthdate"});
      if (null != birthDate && !birthDate.isEmpty()) {
        // Update the birth date of the person
        try {
          person.setBirthDate(parseDate(birthDate));
        } catch (ParseException e) {
          Logger.logException(e);
          throw new RestException(
              "Cannot update person entry. The specified date '" + birthDate + "' is not valid.");
        }
      }

      PersonShadow personShadow;
      if (verify4thEyesPrinciple) {
        PersonShadowManager personShadowDao = new PersonShadowManager(sc, getIdentityProvider());
        personShadow = personShadowDao.createShadow(person);
        personShadow.setShadowOrgId(getOrgId());
        personShadow.setShadowCreatedBy(getSessionUserIdId());
        personShadow.setShadowActionType(ActionType.ACTION_TYPE_2);
        personShadow.setShadowDateCreated(new Date());
        try {
          personShadowDao.insert(personShadow, conn);
        } catch (BoException e) {
          Logger.logException(e);
          throw internalError("Cannot store user person data of user '" + userIdId
              + "' in shadow table", e);
        } catch (SQLIntegrityConstraintViolationException e) {
          Logger.logException(e);
          throw new RestException("Cannot update user person data of user '" + userIdId
              + "' because another update needs to be confirmed first", 409);
        }
      } else {
        try {
          personDao.update(person, conn);
        } catch (BoException e) {
          Logger.logException(e);
          throw new RestException("Could not update person entry of user " + userIdId + ": "
              + e.getMessage(), e);
        }
      }

    } else {

      // The REST request to modify a user's contact information should have an
      // URL parameter {@code contactid=1234567} with the contact ID that is to
      // be modified. If there is no such parameter, then a new contact for the person
      // is created.
      Long contactId = null;
      try {
        // A missing or non-numeric contactid is not an error; it means a new contact is created.
        contactId = Long.valueOf(getFirstParamValue(new String[]{"contactid"}));
      } catch (Exception e) {
        Logger.logException(e);
      }

      ContactBl contactDao = new ContactBl(sc, getIdentityProvider());
      Contact contact = null;
      Contact changeContact;

      // Check that contact belongs to person
      if (contactId != null) {
        Contact storedContact = contactDao.getById(contactId, conn);
        if (!storedContact.getPersonId().equals(personId)) {
          throw new RestException("Contact data does not belong to users person data");
        }
        changeContact = storedContact;
      } else {
        // Create contact objects for new contact entry
        changeContact = new Contact();
        contact = new Contact();

        // Get personId of person for new contact
        Long contactPersonId;
        try {
          contactPersonId = Long.valueOf(getFirstParamValue(new String[]{"personid"}));
        } catch (Exception e) {
          Logger.logException(e);
          throw internalError(
              "Cannot store user contact data of user '" + userIdId + "' because no person id exists",
              e);
        }
        changeContact.setPersonId(contactPersonId);
        contact.setPersonId(contactPersonId);

        // Get type of new contact
        Long contactType;
        try {
          contactType = Long.valueOf(getFirstParamValue(new String[]{"contacttype"}));
        } catch (Exception e) {
          Logger.logException(e);
          contactType = ContactType.TYPE_1;
        }
        changeContact.setContactTypeId(contactType);
        contact.setContactTypeId(contactType);

      }

      // Retrieve the updated address parameters
      changeContact.setCo(getFirstParamValue(new String[]{"co"}));
      changeContact.setAddress1(getFirstParamValue(new String[]{"address1"}));
      changeContact.setAddress2(getFirstParamValue(new String[]{"address2"}));
      changeContact.setTelNr(getFirstParamValue(new String[]{"telephone"}));
      changeContact.setZipCode(getFirstParamValue(new String[]{"zip"}));
      changeContact.setCity(getFirstParamValue(new String[]{"city"}));
      String country = getFirstParamValue(new String[]{"country"});

      // Retrieve country id from country short name
      CountryBl countryDao = new CountryBl(sc, getIdentityProvider());
      Long countryId = countryDao.getCountryIdByShortName(country, conn);
      if (countryId != null) {
        // Country name found
        changeContact.setCountryId(countryId);
      } else {
        // No country name. If this is a new contact, set default country (Germany)
        if (contactId == null) {
          // A new contact with an unknown or missing country gets country id 276. An existing
          // contact keeps its country.
          changeContact.setCountryId(276L);
        }
      }

      // Under four-eyes mode a new contact is inserted empty (only person and type) so the shadow
      // has a contact id to point to. The address fields wait in the shadow until it is confirmed.
      if (verify4thEyesPrinciple) {
        // Create new contact in database and use its id
        if (contactId == null) {
          // Insert new contact in database
          try {
            contactDao.insert(contact, conn);
            changeContact.setId(contact.getId());
          } catch (BoException e) {
            Logger.logException(e);
            throw internalError("Cannot store user contact of user '" + userIdId + "'", e);
          }
        }

        // Create new contact shadow data
        ContactShadowBl contactShadowDao = new ContactShadowBl(sc, getIdentityProvider());
        ContactShadow contactShadow = contactShadowDao.createShadow(changeContact);
        contactShadow.setShadowContactId(changeContact.getId());
        contactShadow.setPersonId(changeContact.getPersonId());
        contactShadow.setOrgId(getOrgId());
        contactShadow.setCreatedBy(getSessionUserIdId());
        contactShadow.setDateCreated(new Date());
        contactShadow.setActionType(ActionType.ACTION_TYPE_2);

        try {
          contactShadowDao.insert(contactShadow, conn);
        } catch (BoException e) {
          Logger.logException(e);
          throw internalError("Cannot store user contact data of user '" + userIdId
              + "' in shadow table", e);

        } catch (SQLIntegrityConstraintViolationException e) {
          Logger.logException(e);
          throw new RestException("Cannot update user person data of user because another "
              + "update needs to be confirmed first", 409);
        }

      } else {
        // Update fields or insert entry in database
        if (contactId == null) {
          try {
            contactDao.insert(changeContact, conn);
          } catch (BoException e) {
            Logger.logException(e);
            throw internalError("Cannot store user contact of user '" + userIdId + "'", e);
          }
        } else {
          // Mark the fields missing in changeContact before updating the entry
          List<String> missingFields = ContactBl.getMissingFields(changeContact);
          if (!missingFields.isEmpty()) {
            changeContact.setUpdateNullAttributes(missingFields.toArray(new String[0]));
          }

          try {
            contactDao.update(changeContact, conn);
          } catch (BoException e) {
            Logger.logException(e);
            throw internalError("Could not update contact of user '" + userIdId + "'", e);
          }
        }
      }
    }
  }


  /**
   * This method renders a produced report.
   *
   * @return The document representing the requested report
   */
  @Override
  public StringBuilder createHtml() {
    if (isUsingRestDefaults()) {
      return renderDetails();
    } else {
      return renderList();
    }
  }


  /**
   * get tab names
   */
  @Override
  protected String[] getInfoParamNames() {
    return tabNames;
  }


  /**
   * allowed REST methods
   */
  @Override
  protected Set<Integer> allowedMethods() {
    return methodsGetPostDelete;
  }


  /**
   * render user list
   *
   */
  @SuppressWarnings("unchecked") // NOSONAR
  protected StringBuilder renderList() {

    StringBuilder builder = createListHtml("user");

    // Get the userid List
    Map<String, Object> list = (Map<String, Object>) result.get("userids");
    // The list renderer needs the "userids" map that listUsers always puts in the result.
    if (null == list) {
      throw new NullPointerException("The userId map is missing in the result set."
          + " Cannot render the user list.");
    }

    // Read pattern for single record
    StringBuilder patternItem = getPatternText("pattern/pattern_user_listitem.html");

    for (Map.Entry<String, Object> user : list.entrySet()) {
      String userIdIdStr = user.getKey();
      Map<String, Object> details = (Map<String, Object>) user.getValue();

      // Retrieve maps for person and status
      Map<String, Object> personDetails = (Map<String, Object>) details.get("person");
      Map<String, Object> statusDetails = (Map<String, Object>) details.get("status");

      // Use common object replacements for person data and all Id related objects even if they
      // will never be replaced in the pattern of a particular object. This brings the benefit that
      // we can use the same replacement pattern also in the AJAX modify call response.
      Map<String, String> replacements = toReplaceValues(personDetails);
      addReplaceValues(replacements, statusDetails);

      // flag if user status update needs to be confirmed
      replacements.put("%shadowuserstatus%", Boolean.toString(statusDetails
          .get("shadow") != null));

      // All result[k][v][userids][number] maps are multiplexed into a single map and stored in
      // result[k][v][userids]
      // under their "number" key.
      // In our case we store the user id integer id as string as the 'key' of each individual
      // result map.
      replacements.put("%useridid%", userIdIdStr);

      // The URL to be used to call the details page
      replacements.put("%details_url%", getResourcePath() + "/" + userIdIdStr);

      // the rest api path of the item
      replacements.put("%itemresturl%", getResourcePath() + "/" + userIdIdStr);

      // Take the pre-loaded pattern of a list entry and adjust its pattern.
      StringBuilder itembuilder = new StringBuilder(patternItem);
      StringUtil.replaceKeysEscaped(itembuilder, replacements);

      builder.append(itembuilder);
    }

    builder.append(getPatternText("pattern/pattern_listview_end.html"));

    // Append index values to the result
    Map<String, String> indexValues = toReplaceValues(null);
    indexValues.put("%listpattern%", getRequestName().toLowerCase());

    addListMeta(indexValues, result);

    StringUtil.replaceKeysWithFlag(builder, indexValues, true);
    return builder;
  }


  /**
   * render user details view
   */
  @SuppressWarnings("unchecked") // NOSONAR
  protected StringBuilder renderDetails() {
    Map<String, String> replacements1 = toReplaceValues(null);
    replacements1.put("%extcassystem%", RequestContext.getInstance().getSettings().getExtUserDirDataImportCasUrl());
    replacements1.put("%internuser%", String.valueOf(false));
    StringBuilder content = getPatternText("pattern/pattern_user_details.html");

    // Parse the information contained in the result set.
    ArrayList<Map<String, Object>> userLists = new ArrayList<Map<String, Object>>((java.util.Collection<Map<String, Object>>) (java.util.Collection<?>) result.values());
    if (!userLists.isEmpty()) {

      // Replace the texts related with the certificate user
      Map<String, Object> userMap = userLists.get(0);
      StringUtil.replaceKeysEscaped(content, toReplaceValues(userMap));

      // Replace the texts related with the person of the user
      Map<String, Object> personObj = (Map<String, Object>) userMap.get("person");
      StringUtil.replaceKeysEscaped(content, toReplaceValues(personObj));
      StringBuilder personItem = renderPerson((Map<String, Object>) userMap.get("person"),
          false, null);

      // Render the UserId's role groups
      StringBuilder groupsItem = PatternHtmlBuilder.renderUserGroups(
          this, (Map<String, Object>) userMap.get("groups"));

      // Render the user's external person guids
      Map<String, Object> externGuids = (Map<String, Object>) userMap.get("extdata");
      Map<String, Object> externUser = (Map<String, Object>) userMap.get("extguidmap");
      StringBuilder externUserItem = getPatternText("pattern/pattern_details_externguid_item.html");
      StringUtil.replaceKeysEscaped(externUserItem,
          toReplaceValues(externGuids, extPersonFieldTypes.keySet().toArray(new String[0])));
      StringUtil.replaceKeysWithFlag(externUserItem,
          toReplaceValues(externUser, new String[]{"extguids"}), false);

      // And finally replace the status - incl. the Id
      StringBuilder statusItem = renderStatus((Map<String, Object>) userMap.get("status"));

      // add the user item and the person item to the container page
      replacements1.put("%personitem%", personItem.toString());
      replacements1.put("%extuseritem%", externUserItem.toString());
      replacements1.put("%statusitem%", statusItem.toString());
      replacements1.put("%groupsitem%", groupsItem.toString());

      StringUtil.replaceKeysWithFlag(content, replacements1, false);

      // Get the certificates from the result map and add them to the content
      Map<String, Object> certs = (Map<String, Object>) userMap.get("certificate");
      content.append(PatternHtmlBuilder.renderCerts(this, certs));

    } else {
      // the map is empty
      replacements1.put("%personitem%", "");
      replacements1.put("%extuseritem%", "");
      replacements1.put("%statusitem%", "");
      replacements1.put("%groupsitem%", "");
      StringUtil.replaceKeysWithFlag(content, replacements1, false);
    }

    return content;
  }


  /**
   * createHtml(multiple) person and contact details
   */
  @SuppressWarnings("unchecked")
  protected StringBuilder renderPerson(final Map<String, Object> personDetails, // NOSONAR Complexicity
      final boolean placeholdersOnly, final Long contactTypeFilter) {

    // Render the user's person data
    String patternItem;
    StringBuilder contentPerson;

    if (placeholdersOnly) {
      contentPerson = new StringBuilder();
    } else {
      patternItem = "pattern/pattern_details_person_item.html";
      contentPerson = getPatternText(patternItem);

      Map<String, String> replacements1 = toReplaceValues(personDetails);
      // flag if person update needs to be confirmed
      replacements1.put("%shadowperson%",
          Boolean.toString(personDetails != null && personDetails.get("shadow") != null));

      StringUtil.replaceKeysEscaped(contentPerson, replacements1);
    }

    // Multiple contacts of different type can be attached. Append the details of
    // all contacts found
    StringBuilder contentContact;
    boolean contactFound = false;
    if (personDetails != null) {
      List<Map<String, Object>> contactList = (List<Map<String, Object>>) personDetails.get("contact");
      if (contactList != null) {
        for (Map<String, Object> contactDetails : contactList) {
          boolean includeContact = false;

          if (contactTypeFilter != null) {
            // If status shall return the contact of a certain type, filter out the
            // contact entries of other types.
            if (contactTypeFilter.equals(contactDetails.get("contacttype"))) {
              includeContact = true;
              contactFound = true;
            }
          } else {
            includeContact = true;
            contactFound = true;
          }

          if (includeContact) {
            // Append contact data
            contentContact = getPatternText("pattern/pattern_details_contact_item.html");
            Map<String, String> replacements2 = toReplaceValues(contactDetails);
            // flag if contact update needs to be confirmed
            replacements2.put("%shadowcontact%", Boolean.toString(contactDetails.get("shadow") != null));
            replacements2.put("%useridid%", String.valueOf(personDetails.get("useridid")));

            StringUtil.replaceKeysEscaped(contentContact, replacements2);
            contentPerson.append(contentContact);
          }
        }
      }
    }

    // When placeholders are wanted and no contact matched, an empty contact item is emitted. It
    // carries the filter type and the person's ids so the page can fill it in.
    if (!contactFound && placeholdersOnly) {
      // Create object with empty placeholders.
      contentContact = getPatternText("pattern/pattern_details_contact_item.html");
      Map<String, Object> contactDetails = new HashMap<String, Object>();
      contactDetails.put("id", null);
      contactDetails.put("contactid", null);
      contactDetails.put("co", null);
      contactDetails.put("address1", null);
      contactDetails.put("address2", null);
      contactDetails.put("city", null);
      contactDetails.put("zip", null);
      contactDetails.put("state", null);
      contactDetails.put("country", null);
      contactDetails.put("telephone", null);
      contactDetails.put("personid", null);
      contactDetails.put("countryid", null);
      contactDetails.put("parentid", null);
      contactDetails.put("contacttype", contactTypeFilter);

      if (personDetails != null) {
        contactDetails.put("useridid", personDetails.get("useridid"));
        contactDetails.put("personid", personDetails.get("id"));
      }
      StringUtil.replaceKeysEscaped(contentContact, toReplaceValues(contactDetails));
      contentPerson.append(contentContact);
    }

    return contentPerson;
  }


  /**
   * Render the status details of the certificate user
   */
  @SuppressWarnings("unchecked")
  protected StringBuilder renderStatus(final Map<String, Object> statusDetails) {

    // Render the user's status
    String patternItem = "pattern/pattern_details_status_item.html";
    StringBuilder contentStatus = getPatternText(patternItem);
    Map<String, String> replacements1 = toReplaceValues(statusDetails);
    // flag if status update needs to be confirmed
    replacements1.put("%shadowuserstatus%", Boolean.toString(statusDetails != null && statusDetails.get("shadow") != null));

    StringUtil.replaceKeysEscaped(contentStatus, replacements1);

    // Do we have to hide the "not irrevocably locked" message?
    if ((statusDetails == null) || (statusDetails.get("statustypeid") == null)
        || (((Long) statusDetails.get("statustypeid")).intValue() == 3)) {
      StringUtil.removeBracketed(contentStatus, "%user-not-irrecoverably-locked%");
    }

    return contentStatus;
  }

  /**
   * Returns whether a change through one of the data processes needs the 4 eyes principle in this
   * organization.
   */
  protected boolean requiresFourEyesPrinciple(final String[] dataProcesses, final RequestContext sc,
      final Connection conn) throws SQLException, SecSignerException {
    try {
      return new FourEyesPrincipalConfDao(sc, getIdentityProvider()).areDataProcessesActive(dataProcesses,
          false, getOrgId(), conn);
    } catch (DisallowedAttributeException e) {
      throw new ServiceException("Cannot read the 4 eyes principle configuration: " + e.getMessage(), e);
    }
  }

  /**
   * Returns whether a change through the data process needs the 4 eyes principle in this
   * organization.
   */
  protected boolean requiresFourEyesPrincipleForMethod(final String dataProcess, final RequestContext sc,
      final Connection conn) throws SQLException, SecSignerException {
    return new FourEyesPrincipalConfDao(sc, getIdentityProvider()).isDataProcessActive(dataProcess, getOrgId(), conn);
  }

  /**
   * Returns whether the session user is a member of the SysAdmin group of this organization.
   */
  protected boolean isSysAdmin(final RequestContext sc, final Connection conn)
      throws SQLException, SecSignerException {
    UserGroupDao groupDao = new UserGroupDao(sc, getIdentityProvider());
    Long groupId = groupDao.findIdByName("SysAdmin", getOrgId(), conn);
    return groupId != null && getSessionUserIdId() != null
        && groupDao.isUserInGroup(groupId, getSessionUserIdId(), conn);
  }

  /**
   * Returns the number of members of the SysAdmin group of this organization.
   */
  protected long countAccountAdmins(final Connection conn) throws SQLException, SecSignerException {
    UserGroupDao groupDao = new UserGroupDao(RequestContext.getInstance(), getIdentityProvider());
    Long groupId = groupDao.findIdByName("SysAdmin", getOrgId(), conn);
    Long[] members = groupId == null ? null : groupDao.findUserIdValues(groupId, conn);
    return members == null ? 0 : members.length;
  }
}
