/*
 * Serves the REST resource for soft sign units, which are stored private keys with their
 * certificates, over GET, POST and DELETE. doGet, doPost and doDelete pick a private handler from
 * the path segments and request parameters. Most handlers first check a named data-process
 * permission on the session, then work through DAOs on the one Connection passed down, and put
 * their response map into the inherited result field, which createHtml later renders. Lists and
 * reports combine database criteria from buildSearchCriteria with in-memory checks in
 * matchesFilters, which loads and parses each unit's stored certificate. Creation either generates
 * a key and certificate, stores an uploaded PKCS#12, or generates keys for every row of an
 * uploaded csv file.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.CertSignReq;
import welroren.ca.certmanage.bo.CrtProfExtKeyUsg;
import welroren.ca.certmanage.bo.SoftSignUnitHist;
import welroren.dave.bo.CryptoAlg;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ActiveSoftSign;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.bo.SoftSignUnitIdProf;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserId;

/**
 * This class takes care of all requests related to the soft sign units.
 * The method doGet processes the GET requests, including the soft key list,
 * the details of a soft key, the download of its certificate, chain and private key
 * and a report about the soft keys.
 * The method doPost processes the POST requests, including creating soft keys
 * (generated, uploaded or for a csv user list), parsing CSR details and updating
 * an existing soft key, e.g. its password or its status.
 * The method doDelete processes the DELETE requests, including delete a soft
 * key.
 */
public class SoftSignUnitResource2
        extends SmartcardOwnerSearch
{
  /**
   * Picks the GET handler by the first path segment, compared case-insensitively: ActiveSignUnits,
   * report, LinkedSeals and SecSignId are keywords, and any other segment must parse as a numeric
   * unit ID. With no path segments, a pending softkey download auth code leads to the details of
   * the session's own softkey, and otherwise the filtered list is returned.
   */
  @Override
  protected void doGet(RequestContext ctx, Connection conn)
          throws SQLException, SecSignerException, SecResultException
  {
    // Runs before any branch, so every handler below sees the session that loginByAuthCode may
    // have set up, including the softkey download session that getSoftSignUnitDetails checks for.
    loginByAuthCode(ctx, conn);

    if (hasUrlParams()) {
      if (getPathParam(0).equalsIgnoreCase("ActiveSignUnits")) {
        this.result = getActiveSignUnits(ctx, conn);
      }
      else if ("report".equalsIgnoreCase(getPathParam(0))) {
        this.result = generateReport(ctx, conn);
      }
      else if ("LinkedSeals".equalsIgnoreCase(getPathParam(0))) {
        // Unlike the other branches, this one does not assign result; addLinkedSeals adds its
        // entry to the map result already holds.
        addLinkedSeals(ctx, conn);
      }
      else if (getPathParam(0).equalsIgnoreCase("SecSignId")) {
        // SecSignId alone searches smartcard owners through the inherited search, SecSignId/<name>
        // lists that user's active units, and any deeper path is rejected.
        switch (getPathParamCount()) {
          case 1:
            this.result = searchSmartcardOwners(ctx, conn);
            break;
          case 2:
            this.result = listUserSoftSignUnits(getPathParam(1), ctx, conn);
            break;
          default:
            throw wrongParameterCount();
        }
      }
      else {
        // getPathParamLong parses the segment as the unit ID; getSoftSignUnitDetails then reads an
        // optional second segment to choose an export.
        this.result = getSoftSignUnitDetails(getPathParamLong(0), ctx, conn);
      }
    }
    else if (null != getSoftkeyDownloadAuthCode()) {
      // A null ID tells getSoftSignUnitDetails to take the softkey ID from the download session
      // instead of the path.
      this.result = getSoftSignUnitDetails(null, ctx, conn);
    }
    else {
      this.result = listSoftSignUnits(ctx, conn);
    }
  }

  /**
   * POST has three shapes: CsrDetails parses the PEM request in csr_pem without creating anything,
   * a numeric first segment updates that unit, and a bare POST creates a new unit.
   */
  @Override
  protected void doPost(RequestContext ctx, Connection conn)
          throws SQLException, SecSignerException, SecResultException
  {
    loginByAuthCode(ctx, conn);

    if (hasUrlParams()) {
      if (getPathParam(0).equalsIgnoreCase("CsrDetails")) {
        final String p10 = getFirstParamValue("csr_pem");
        this.result = parseCsrDetails(p10, conn);
      }
      else {
        updateSoftSignUnit(getPathParamLong(0), ctx, conn);
      }
    }
    else {
      this.result = createSoftSignUnit(ctx, conn);
    }
  }

  /**
   * DELETE needs at least one path segment, which getPathParamLongs may turn into several unit
   * IDs; unlike GET and POST it does not call loginByAuthCode first.
   */
  @Override
  protected void doDelete(RequestContext ctx, Connection conn)
          throws SecResultException
  {
    if (hasUrlParams()) {
      deleteSoftSignUnits(getPathParamLongs(0), ctx, conn);
    }
    else {
      throw wrongParameterCount();
    }
  }

  /**
   * Updates the properties of an existing soft sign unit.
   * Depending on this request update the password of the soft key, its status (activate or revoke the soft key),
   * its attributes or the active profile it is used for.
   *
   * @param unitId Soft sign unit ID
   * @param ctx    Request context
   * @param conn   Db connection
   * @throws SecResultException
   * @throws SecSignerException
   * @throws java.sql.SQLException
   */
  private void updateSoftSignUnit(Long unitId, RequestContext ctx, Connection conn)
          throws SecResultException, SecSignerException, SQLException, SignerException
  {
    // This permission gates every kind of update; the activeprofile kind checks a second
    // permission on top of it.
    if (!session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.updateSoftSignUnit",
                                ctx, conn)) {
      throw new SecResultException("User '"
                                        + session.getUserDisplayName()
                                        + "' is not allowed to create a soft sign unit.", 403);
    }

    // Read once up front because both the status history entry and the active-profile save need
    // the organisation ID.
    final Long orgId = getOrgId();

    try {
      // The update parameter selects one of four kinds: pin, status, attributes or activeprofile,
      // compared case-insensitively. A missing or unknown value ends in unknownPostedParameter.
      final SoftSignUnitDao dao = new SoftSignUnitDao(ctx, getIdentityProvider());
      final String update = getFirstParamValue("update");
      if ("pin".equalsIgnoreCase(update)) {
        final String newPin = getFirstParamValue("pin");
        if (null == newPin) {
          throw new SecResultException("Missing the new encryption password in the request to change a soft key's encryption password.",
                                       400);
        }

        // The stored password of the existing key is needed to open the keystore before it can be
        // re-encrypted under the new PIN.
        final SoftSignUnit oldSoftkey = dao.getById(unitId, conn);
        final String pwd = oldSoftkey.getEncrPasswordDecrypted();
        final String masterPwd, pin; // these are mutually exclusive
        // The stored password goes into exactly one of the two keystore slots, depending on
        // whether isEncrMasterPwd marks it as master-encrypted; the other slot stays null.
        if (oldSoftkey.isEncrMasterPwd()) {
          masterPwd = pwd;
          pin = null;
        }
        else {
          masterPwd = null;
          pin = pwd;
        }
        // Read once so the same flag decides both how encrPin is produced and what
        // setEncrPasswordMaster records below; if the two disagreed, the stored password could not
        // be interpreted later.
        final boolean sigmCodePresent = PasswordUtil.isAvailable();
        final byte[][] pkcs12Content;
        final String encrPin;
        try {
          final SoftCertKeyStore keystore = new SoftCertKeyStore(oldSoftkey.getKey(),
                                                                 null,
                                                                 masterPwd,
                                                                 pin,
                                                                 null,
                                                                 true);
          // exportKey yields an array of byte arrays; only element 0 is stored below as the new
          // key.
          pkcs12Content = keystore.exportKey(newPin, true);

          // PIN shall be stored encrypted in the db but that's optional
          if (sigmCodePresent) {
            Logger.trace("The new encryption password for the soft key will be encrypted with the entered master password.");
            encrPin = PasswordUtil.encryptPassword(newPin);
          }
          else {
            Logger.warning("The new encryption password for the soft key will be stored in plain text in the database since no master password has been entered.");
            encrPin = newPin;
          }
        }
        catch (Exception e) {
          Logger.logException(e);
          throw new SecResultException("Could not decrypt and re-encrypt a soft key using the given new password: "
                                       + e.getMessage(), 400);
        }
        // Key and password are replaced together in one update so the stored PKCS#12 always
        // matches the stored password; writing only one of them would leave the key unopenable.
        oldSoftkey.setKey(pkcs12Content[0]);
        oldSoftkey.setEncrPasswordMaster(encrPin, sigmCodePresent);
        // Sets the ID from the path on the loaded object so dao.update targets exactly the unit
        // named in the request.
        oldSoftkey.setId(unitId);
        dao.update(oldSoftkey, conn);
      }
      else if ("status".equalsIgnoreCase(update)) {
        final String statusStr = getFirstParamValue("status");
        // Only the exact string "1" activates; every other value, such as "0" or "true", is
        // treated as a revocation.
        final boolean shallBeActive = statusStr.equals("1");

        int revocReason;
        if (!shallBeActive) {
          final String revocReasonCode = getFirstParamValue("revocReasonCode");
          // A missing or empty reason code becomes 0, while a value that does not parse as an
          // integer is rejected with status 400 before anything is written.
          if (StringUtil.isNullOrEmpty(revocReasonCode)) {
            Logger.info("The revocReasonCode missing in SoftSignUnit revocation request. Will assume \"unspecified\".");
            revocReason = 0;
          }
          else {
            try {
              revocReason = Integer.parseInt(revocReasonCode);
            }
            catch (Exception e) {
              Logger.logException(e);
              throw new SecResultException("revocReasonCode '" + revocReasonCode
                                                 + "' in SoftSignUnit revocation request is no integer: "
                                                 + e.getMessage(), 400);
            }
          }
        }
        else {
          // -1 marks "no revocation". History stores null for activation, and revokeAtWindowsCa is
          // not called then.
          revocReason = -1;
        }

        final String statusChangeOrderDesc = getFirstParamValue("statusChangeOrderDesc");

        // The unit is loaded only to skip a redundant activation. Traced: stored active TRUE with
        // status "1" does nothing; stored TRUE with status "0" updates, writes history and
        // revokes; a stored value failing isExactlyTrue with status "1" activates and writes
        // history. A revocation always runs, even for an already inactive unit.
        final SoftSignUnit oldUnit = dao.getById(unitId, conn);
        // nothing to do if an already active unit shall be activated
        if ((!SoapUtils.isExactlyTrue(oldUnit.getActive())) || !shallBeActive) {
          oldUnit.setId(unitId);
          oldUnit.setActive(Boolean.valueOf(shallBeActive));
          // The unit row is updated before the history entry is written, so a history failure
          // below reports status 500 after the active flag has already been changed on this
          // connection.
          dao.update(oldUnit, conn);

          // generate the SoftSignUnitHistory entry for this status change of a SoftKey.
          SoftSignUnitHistStore softSignUnitHistStore = new SoftSignUnitHistStore(RequestContext.getInstance(), null);
          try {
            softSignUnitHistStore.saveHistory(unitId,
                                              orgId,
                                              getSessionUserIdId(),
                                              shallBeActive,
                                              shallBeActive ? null : Long.valueOf(revocReason),
                                              statusChangeOrderDesc,
                                              conn);
          }
          catch (Exception e) {
            throw new SecResultException("Could not store the activation or revocation event in the softkey event history: "
                                         + e.getMessage(), 500);
          }

          // The revocation at the external CA runs last, after the database state and history are
          // stored, and gets the same reason code that history received.
          if (!shallBeActive) {
            revokeAtWindowsCa(unitId, revocReason, ctx, conn);
          }
        }
      }
      else if ("attributes".equalsIgnoreCase(update)) {
        // oldUnit serves only as the selection example, carrying just the ID, while unit carries
        // the new values read from the request.
        final SoftSignUnit oldUnit = new SoftSignUnit();
        oldUnit.setId(unitId);

        Logger.info("Updating the SoftSignUnit with ID " + unitId + ".");

        final List<String> nullAttributes = new LinkedList<>();
        // With true, createSoftSignUnitFromRequest lists every supported field missing from the
        // request in nullAttributes; setting them as selected attributes makes the update write
        // those columns as well. For example, a request with only procedurename also clears
        // certowneremail.
        final SoftSignUnit unit = createSoftSignUnitFromRequest(true, nullAttributes);
        if (!nullAttributes.isEmpty()) {
          unit.setSelectedAttributes(nullAttributes.toArray(new String[0]));
        }

        // update with a value object and an example returns the number of changed rows; anything
        // but exactly one row is reported as status 500.
        final long numUpdated = dao.update(unit, oldUnit, conn);
        if (1L != numUpdated) {
          throw new SecResultException("The database update of SoftSignUnit "
                                       + unitId + " has changed " + numUpdated
                                       + " database rows instead of 1.", 500);
        }
      }
      else if ("activeprofile".equalsIgnoreCase(update)) {
        // Choosing which unit serves an active signing role needs this extra permission beyond the
        // general update permission checked above.
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.setActiveSoftSignUnit",
                                    ctx, conn)) {
          throw new SecResultException("User '"
                                       + session.getUserDisplayName()
                                       + "' is not allowed to set the active soft sign unit.",
                                       403);
        }

        final String activeProfileType = getFirstParamValue("activeprofile");
        // Exactly one of the six slots receives unitId, chosen by a case-insensitive match on
        // activeprofile; the others stay null. For example, OcspSigner fills only ocsp.
        Long trustList = null, root = null, ocsp = null, crl = null, tsp = null, certExport = null;
        if ("TrustedListSigner".equalsIgnoreCase(activeProfileType)) {
          trustList = unitId;
        }
        else if ("Root".equalsIgnoreCase(activeProfileType)) {
          root = unitId;
        }
        else if ("OcspSigner".equalsIgnoreCase(activeProfileType)) {
          ocsp = unitId;
        }
        else if ("CrlSigner".equalsIgnoreCase(activeProfileType)) {
          crl = unitId;
        }
        else if ("TimestampSigner".equalsIgnoreCase(activeProfileType)) {
          tsp = unitId;
        }
        else if ("CertExportZipSigner".equalsIgnoreCase(activeProfileType)) {
          certExport = unitId;
        }
        else {
          throw new SecResultException("The active profile of a soft sign unit shall be updated "
                                         + "but the posted activeprofile '" + activeProfileType + "' is not valid.", 400);
        }

        // saveSignUnits takes the slots in the order root, crl, ocsp, trustList, tsp, certExport,
        // which differs from the order of the if-chain above.
        new ActiveSoftSignDao(ctx, getIdentityProvider()).saveSignUnits(root, crl, ocsp,
                                                                  trustList, tsp, certExport, orgId, conn);
      }
      else {
        throw unknownPostedParameter();
      }
    }
    catch (BoException e) {
      Logger.logException(e);

      throw new SecResultException("Soft sign unit shall be updated "
              + "but a db error occured: " + e.getMessage(), 500);
    }
  }

  /**
   * Creates a soft sign unit.
   * Either generates a soft key (optionally for a submitted CSR), uploads a PKCS#12 soft key
   * or generates soft keys for all users of an uploaded csv file.
   *
   * @param ctx  Request context
   * @param conn Db connection
   * @throws SecResultException
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> createSoftSignUnit(RequestContext ctx, Connection conn)
          throws SecResultException
  {
    // csr holds the DER bytes of the first PEM block in csr_pem, or null. It is reassigned later:
    // cleared for each csv row and for uploads, and in the rejection handler possibly filled from
    // the exception's data.
    byte[] csr;    // from a submitted csr
    try {
      final String s_csr = getFirstParamValue("csr_pem");
      // parsePem returning null for a non-null input counts as undecodable. The SecResultException
      // thrown in this try is caught by the catch below and rewrapped, still with status 400.
      final DocumentContent[] parsed = (null == s_csr) ? null
        : PemUtils.parsePem(s_csr.getBytes(StandardCharsets.UTF_8));
      if ((null != s_csr) && (null == parsed)) {
        throw new SecResultException("Could not decode the PEM encoded submitted certification request.", 400);
      }

      csr = null == parsed ? null
        : parsed[0].getContent();
    }
    catch (Exception e) {
      Logger.logException(e);
      throw new SecResultException("Could not decode the PEM encoded submitted certification request " + e.getMessage(), 400);
    }

    // Will the submitted CSR be stored in the database at the authorization queue if it is rejected?
    final boolean submitForAuthorization = Boolean.parseBoolean(getFirstParamValue("submit_req_for_authorization"));

    // Shall warnings about the CSR and e-mail address be ignored?
    final boolean overrideRemarks = Boolean.parseBoolean(getFirstParamValue("override_remarks"));

    final String submitterEmailAddr = getFirstParamValue("submitter_email_addr");

    final String procedureName = getFirstParamValue("procedure_name");

    // validNotBefore may be cleared later in the csv branch, and its current value is what the
    // rejection handler stores with a queued request.
    Date validNotBefore;
    try {
      validNotBefore = RestRequest.parseDate(getFirstParamValue("valid_not_before"));
    }
    catch (ParseException e) {
      Logger.logException(e);
      throw new SecResultException("Could not decode the submitted valid-not-before date: " + e.getMessage(), 400);
    }

    // certProfileId is set only in the generation branch and stays null for csv imports and
    // PKCS#12 uploads; the rejection handler needs it non-null to queue a request.
    Long certProfileId = null;
    // settings is the response map; depending on the path it receives the PKCS#12 or p7b download,
    // the rejection reasons and the authorization-queue flag.
    final Map<String, Object> settings = new HashMap<>();
    CertProfile certProfile = null;
    try {
      final SecSignIdManager mngr = getSecSignIdManager();

      NamedValue crtKeyPair = null;                                  // generated certificate and key
      final List<String> extAccountNames = new ArrayList<>();
      String extCustomerId = null;

      // Both addresses are checked before any branch. A null address passes, a missing '@' or '.'
      // is a hard error, and a ',' raises a SoftRejectException that the rejection handler at the
      // end of this method receives.
      validateEmailAddress(submitterEmailAddr, csr, overrideRemarks);

      String subjectEmailAddr = getFirstParamValue("subject_email_addr");
      validateEmailAddress(subjectEmailAddr, csr, overrideRemarks);

      // try to get the uploaded files from the HTTP request
      final HttpRequest httpRequest = getHttpRequest();
      // Which file is present picks the branch: a csv_file wins over everything, then an uploaded
      // cert file, and otherwise a new key and certificate are generated.
      final DocumentContent uploadCert = httpRequest.getFile("cert");

      final DocumentContent uploadCsv = httpRequest.getFile("csv_file");

      if (null != uploadCsv) {
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.createSoftSignUnitForCsvUserList",
                                    ctx, conn)) {
          throw new SecResultException("User '"
                                       + session.getUserDisplayName()
                                       + "' is not allowed to create a certificate and a soft sign unit for the uploaded csv user data.",
                                       403);
        }

        // The csv is read as ISO-8859-1 with a header line; each row becomes a map from header
        // name to an array of values, and getSingleValue insists on exactly one value per field.
        final CsvTable csv = CsvParser.parse(new ByteArrayInputStream(uploadCsv.getContent()),
                                                StandardCharsets.ISO_8859_1);
        final List<String> fieldNames = Arrays.asList(csv.getHeaderNames());
        Logger.info("Processing a user list in csv format to create a private key and a certificate for each user. "
                            + "The csv field names are: " + fieldNames);

        final CertProfileDao certProfileQuery = new CertProfileDao(ctx, null);

        int i = 0;
        // i counts rows from 1 only for the log messages, so skipped rows are still counted.
        for (Map row : (List<Map>) (List) csv.toMaps()) {
          i++;

          // A row without a user_counter, or with one that does not parse as an integer, is
          // skipped rather than failing the import; the number itself is only logged.
          final String userCounterStr = getSingleValue((String[]) row.get("user_counter"), "user_counter");
          if (StringUtil.isNullOrEmpty(userCounterStr)) {
            Logger.info("Skipping line " + i + " of csv file since it does not contain a user_counter value.");
            continue; // empty line or invalid line
          }

          final int userCounter;
          try {
            userCounter = Integer.parseInt(userCounterStr);
          }
          catch (NumberFormatException e) {
            // not an integer line number
            Logger.info("Skipping line " + i + " of csv file since it does not contain an integer user_counter value: "
                                + e.getMessage());
            continue;
          }
          Logger.info("Importing the user with number " + userCounter + " from the csv file.");

          final String userEmailAddr = getSingleValue((String[]) row.get("subject_email_addr"), "subject_email_addr");
          // A row without an e-mail address stops the whole import; units already created for
          // earlier rows are not undone by this method.
          if (userEmailAddr == null) {
            throw new SecResultException("If the user's key shell be generated in an HSM then "
                                                 + "the user's e-mail address must be specified in the "
                                                 + "uploaed csv file in order to send him the initial password.", 400);
          }

          // Cleared for every row so each csv user gets a newly generated key, never the CSR that
          // may have come with the request.
          csr = null;

          final String serialNo = null;
          final String givenName = getSingleValue((String[]) row.get("subject_given_name"), "subject_given_name");
          final String familyName = getSingleValue((String[]) row.get("subject_surname"), "subject_surname");
          // The common name is the given name, a space and the family name; the csv columns feed
          // only given name, family name, organisation and e-mail, and every other subject field
          // is null.
          final String userName = givenName + " " + familyName;
          final String title = null;
          final String orgName = getSingleValue((String[]) row.get("subject_org"), "subject_org");
          final String orgUnit = null;
          final String countryCode = null, state = null, locality = null;
          final String postalCode = null;
          final String street = null;
          final String userPrincipalName = null;
          final String restriction = null;

          final String municipalCode = getSingleValue((String[]) row.get("amtlicher_gemeinde_schluessel"),
                                                      "amtlicher_gemeinde_schluessel");
          final String extUserName = getSingleValue((String[]) row.get("subject_username_ok_fis"),
                                                    "subject_username_ok_fis");
          // The external account name joins the two csv fields with '/', for example municipal
          // code 123 and user name abc give "123/abc".
          final String extKeyId1 = municipalCode + "/" + extUserName;
          // extAccountNames is created once, outside the loop. It is cleared for each row, so every
          // user's unit gets only its own account name.
          extAccountNames.clear();
          extAccountNames.add(extKeyId1);

          // Both parts of the external account name are mandatory; a missing one stops the import
          // at this row.
          if (StringUtil.isNullOrEmpty(municipalCode)) {
            throw new SecResultException("The amtlicher_gemeinde_schluessel field in the "
                                                 + "uploaed csv file could is missing. This "
                                                 + "field is mandatory to build the external user name.", 400);
          }
          if (StringUtil.isNullOrEmpty(extUserName)) {
            throw new SecResultException("The subject_username_ok_fis field in the "
                                                 + "uploaed csv file could is missing. This "
                                                 + "field is mandatory to build the external user name.", 400);
          }

          final String extKeyId2 = getSingleValue((String[]) row.get("subject_ext_customer_id"),
                                                  "subject_ext_customer_id");

          final String dnsName = null;
          final byte[][] additionalCertChainElements = null;
          final byte[] rootP12 = null;
          final String rootPwd = null;
          final String crlDistPoint = null, ocspUrl = null;

          Logger.info("Creating a certificate and private key for '" + userName + "' of '" + orgName
                              + "', e-mail = '" + userEmailAddr + "', external account = '" + extKeyId1 + "'.");

          // orgName holds the profile name. Hence, the profile has to be looked up.
          if (StringUtil.isNullOrEmpty(orgName)) {
            throw new SecResultException("The subject_org field in the "
                                                 + "uploaed csv file could is missing. This "
                                                 + "field is mandatory since it will be regarded as the certificate profile name.", 400);
          }
          // The profile is looked up by exact name; a failed lookup or any count other than one
          // ends the import with an AuthSessionException.
          final CertProfile certProfExample = new CertProfile();
          final List<CertProfile> certProfs;
          certProfExample.setProfileName(orgName);
          try {
            certProfs = certProfileQuery.findByExample(certProfExample, conn);
          }
          catch (Exception e) {
            Logger.logException(e);
            throw new AuthSessionException("CertProfile with name " + orgName
                    + " specified in the subject_org field in the "
                    + "uploaed csv file could not be found. Hence, no certificate "
                    + "can be created with it.", 14);
          }
          final int numFound = certProfs.size();
          if (1 != numFound) {
            throw new AuthSessionException("CertProfile with name " + orgName
                    + " specified in the subject_org field in the "
                    + "uploaed csv file found " + numFound + " times instead of once. "
                    + "Hence, no certificate can be created with it.",
                                           14);
          }

          certProfile = certProfs.get(0);
          // Only profiles that generate a random password can be used for csv imports, because no
          // PIN is supplied per user. The PIN that protects the PKCS#12 and the transport password
          // are generated independently.
          if (certProfile.getGenRandomPwd()) {
            final String softkeyPin = mngr.generatePassword(null, 3, getSessionOrgId(), conn);
            final String transportPassword = mngr.generatePassword(null, 3, getSessionOrgId(), conn);

            // The csv path ignores valid_not_before. Because the variable is shared, a later
            // rejection in this branch would queue the request without a start date.
            validNotBefore = null;
            final NamedValue userKeyPair = mngr.generateCertificate(certProfile.getId().longValue(),
                                                                    serialNo,
                                                                    csr,
                                                                    false,
                                                                    userName,
                                                                    givenName,
                                                                    familyName,
                                                                    title,
                                                                    orgName,
                                                                    orgUnit,
                                                                    userEmailAddr,
                                                                    countryCode,
                                                                    state,
                                                                    locality,
                                                                    postalCode,
                                                                    street,
                                                                    userPrincipalName,
                                                                    null == dnsName ? null : new String[]{dnsName},
                                                                    additionalCertChainElements,
                                                                    validNotBefore,
                                                                    StringUtil.isNullOrEmpty(ocspUrl) ? null : ocspUrl,
                                                                    StringUtil.isNullOrEmpty(crlDistPoint) ? null : crlDistPoint,
                                                                    restriction,
                                                                    softkeyPin,
                                                                    rootP12,
                                                                    rootPwd,
                                                                    false,
                                                                    getSessionOrgId(),
                                                                    conn);
            // The new key comes back as a PKCS#12 under the PIN. The unit is created from it and the
            // generated passwords, and the last flag value 2 is passed as the p12 usage.
            final byte[] softkey = userKeyPair.getValue();
            final byte[] userCert = null;
            final Long orgId = getSessionOrgId();
            // Compared with the single-unit call further down, the slots here hold the transport
            // password where the encrypted password goes, the PIN next to it, no certificate
            // bytes, no owner user ID, true in the CA-certificate slot, no validation override and
            // no e-mail texts. The returned unit is not used and nothing is added to settings.
            mngr.createSoftSignUnit(certProfile.getId(),
                                    softkey,
                                    transportPassword,
                                    softkeyPin,
                                    null,
                                    userCert,
                                    orgId,
                                    null,
                                    true,
                                    null,
                                    2,
                                    extAccountNames,
                                    extKeyId2,
                                    userEmailAddr,
                                    submitterEmailAddr,
                                    null,
                                    null,
                                    procedureName,
                                    conn);
          }
          else {
            // A matching profile without random password generation stops the import at this row.
            throw new AuthSessionException("CertProfile with name " + orgName
                    + " specified in the subject_org field in the "
                    + "uploaded csv file needs to be changed: The generation "
                    + "of a random password needs to be switched on.",
                                           14);
          }
        }
      }
      else {
        // Single-unit path: the variables below are filled either by the PKCS#12 upload or by the
        // generation branch and are consumed together after the if.
        String emailText = null;
        String emailTextSecondPart = null;
        Long ownerUserId = null;
        byte[] p12;
        String pin;
        String encrPassword;
        int p12Usage;

        // Upload path: the file bytes are taken before the permission check, but nothing is stored
        // until the checks pass.
        if (null != uploadCert) {
          p12 = uploadCert.getContent();

          if (!session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.uploadSoftSignUnit",
                                      ctx, conn)) {
            throw new SecResultException("User '"
                                         + session.getUserDisplayName()
                                         + "' is not allowed to upload a soft key.", 403);
          }

          // fail if the PIN is not present in the request
          pin = getFirstParamValue("pin");
          // A PIN is mandatory because it is the only way to open the uploaded PKCS#12 further
          // down.
          if ((null == pin) || pin.isEmpty()) {
            throw new SecResultException("No password/PIN for the uploaded softkey specified.", 400);
          }
          // No encrypted password and no CSR apply to uploads, so the code after the branch reads
          // the PKCS#12 rather than a certificate, and the usage value is fixed at 1.
          encrPassword = null;
          csr = null;
          p12Usage = 1;
        }
        else {
          p12 = null;
          // An ApiSession skips the data-process check; every other session needs the
          // createCertificateAndSoftSignUnit permission.
          if (!((session instanceof ApiSession)
                  || session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit",
                                            ctx, conn))) {
            throw new SecResultException("User '"
                                         + session.getUserDisplayName()
                                         + "' is not allowed to create a soft sign unit.", 403);
          }

          // collect data from the cert parameters
          final String s_certProfileId = getFirstParamValue("cert_profile");
          if (StringUtil.isNullOrEmpty(s_certProfileId)) {
            throw new SecResultException("cert_profile missing create-soft-sign-unit request.", 400);
          }
          try {
            // Long.decode also accepts hexadecimal and octal forms, so "0x1F" gives 31 and "010"
            // gives 8.
            certProfileId = Long.decode(s_certProfileId);
          }
          catch (Exception e) {
            Logger.logException(e);
            throw new SecResultException("cert_profile '" + s_certProfileId
                                         + "' in create-soft-sign-unit request is no integer: " + e.getMessage(), 400);
          }

          final CertProfileDao certProfileQuery = new CertProfileDao(ctx, null);
          try {
            // Any failure to load the profile is reported as an AuthSessionException with code 14,
            // the same style as the csv branch.
            certProfile = certProfileQuery.getById(certProfileId, conn);
          }
          catch (Exception e) {
            Logger.logException(e);
            throw new AuthSessionException("CertProfile with ID " + certProfileId
                    + " specified in the create-soft-key request could not be found. "
                    + "Hence, no certificate can be created with it.", 14);
          }
          final String s_certIsSmartcard = getFirstParamValue("cert_is_for_smartcard");
          Logger.verbose("Request parameter cert_is_for_smartcard=" + s_certIsSmartcard);

          // Boolean.parseBoolean counts only "true" in any case; a missing or other value selects
          // the softkey rule, which needs getAllowForSoftkeys.
          final boolean certIsSmartcard = Boolean.parseBoolean(s_certIsSmartcard);
          if (certIsSmartcard) {
            if (!certProfile.getAllowForSmartcards()) {
              throw new AuthSessionException("CertProfile with ID " + certProfileId
                                                     + " does not allow to create certificates for private keys on a smartcard.",
                                             403);
            }
          }
          else {
            if (!certProfile.getAllowForSoftkeys()) {
              throw new AuthSessionException("CertProfile with ID " + certProfileId
                                                     + " does not allow to create certificates for softkeys.",
                                             403);
            }
          }

          final String softkeyOwnerUsrName = getFirstParamValue("softkeyownerusername");
          final ArrayList<String> dnsNameList = new ArrayList<>();
          final String commonName;
          final String standardGivenName, standardFamilyName, standardTitle;
          final String standardOrgName, standardOrgUnit;
          final String standardCountryCode, standardState, standardLocality;
          final String standardPostalCode, standardStreet;
          final String userPrincipalName;
          // Without softkeyownerusername the subject comes from the request parameters; with it,
          // everything comes from the owner's directory profile, and the subject_* parameters are
          // ignored.
          if (null == softkeyOwnerUsrName) {
            commonName = getFirstParamValue("subject_cn");
            standardGivenName = getFirstParamValue("subject_given_name");
            standardFamilyName = getFirstParamValue("subject_surname");
            standardTitle = getFirstParamValue("subject_title");
            standardOrgName = getFirstParamValue("subject_org");
            standardOrgUnit = getFirstParamValue("subject_org_unit");
            standardCountryCode = getFirstParamValue("subject_country");
            standardState = getFirstParamValue("subject_state_province");
            standardLocality = getFirstParamValue("subject_locality");
            standardPostalCode = getFirstParamValue("subject_postal_code");
            standardStreet = getFirstParamValue("subject_street_addr");
            userPrincipalName = getFirstParamValue("subject_upn");

            // collect the dNSName declarations
            int i = 0;
            String dnsName;
            do {
              dnsName = getFirstParamValue("subject_dns_name" + i++);
              if (null != dnsName) {
                dnsNameList.add(dnsName);
              }
            } while (null != dnsName);
          }
          else {
            // get the subject data from the owner's LDAP profile
            final Pair<IdProfile, Long> p = resolveSoftkeyOwner(softkeyOwnerUsrName, ctx, conn);
            // resolveSoftkeyOwner may create or update the owner's account on the way; its user ID
            // becomes the unit owner below instead of the session user.
            final IdProfile idProfile = p.getKey();
            ownerUserId = p.getValue();
            standardTitle = idProfile.getTitle();
            standardGivenName = idProfile.getFirstName();
            standardFamilyName = idProfile.getLastName();
            // The subject e-mail from the request is replaced by the directory value; this value
            // was not passed through validateEmailAddress above.
            subjectEmailAddr = idProfile.getEmailAddress();
            standardOrgName = idProfile.getCompanyName();
            standardOrgUnit = idProfile.getDepartment();
            standardStreet = idProfile.getAddress1();
            standardPostalCode = idProfile.getZipCode();
            standardLocality = idProfile.getCity();
            standardState = idProfile.getState();
            standardCountryCode = idProfile.getCountry();
            userPrincipalName = null;
            // The common name falls back to the username only when both given and family names are
            // null or empty; otherwise it is the two joined by a space.
            commonName = (StringUtil.isNullOrEmpty(standardGivenName)
                          && (StringUtil.isNullOrEmpty(standardFamilyName))) ? softkeyOwnerUsrName
              : standardGivenName + " " + standardFamilyName;
          }

          // The profile's password send mode becomes the usage value, and
          // createInitPasswordDelivery turns it into two e-mail text parts and the encrypted
          // password, read from first, second and third.
          p12Usage = certProfile.getPasswordSendModeId().intValue();
          final CertificateCredentials certCreds
                  = certProfileQuery.createInitPasswordDelivery(p12Usage,
                                                                getSessionUserIdId(),
                                                                subjectEmailAddr,
                                                                mngr,
                                                                conn);
          emailText = certCreds.getFirst();
          emailTextSecondPart = certCreds.getSecond();
          encrPassword = certCreds.getThird();

          // automatically generated password for the generation
          if (certProfile.getGenRandomPwd()) {
            pin = mngr.generatePassword(null, 3, getSessionOrgId(), conn);
          }
          else {
            pin = getFirstParamValue("pin");
          }

          // The profile's CSR-upload selection is enforced: per the error messages, value 1
          // refuses a CSR and value 3 requires one. Because a random-password profile has already
          // filled pin above, a CSR combined with such a profile is refused by the PIN check here.
          if (null != csr) {
            if (certProfile.getCsrUploadSel().intValue() == 1) {
              throw new SecResultException("This certificate profile does not allow to upload a CSR.", 400);
            }
            // The certificate is generated for the public key of the CSR, so no password can be set
            if ((null != pin) && (!pin.isEmpty())) {
              throw new SecResultException("A password/PIN for the softkey cannot be specified if a CSR has been uploaded, "
                                           + "since you already have the private key then.", 400);
            }
          }
          else {
            if (certProfile.getCsrUploadSel().intValue() == 3) {
              throw new SecResultException("This certificate profile requires to upload a CSR.", 400);
            }
            if ((pin == null) || pin.isEmpty()) {
              throw new SecResultException("No password/PIN for softkey specified.", 400);
            }
          }

          if (!((session instanceof ApiSession)
                  || session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit",
                                            ctx, conn))) {
            throw new SecResultException("User '"
                                         + session.getUserDisplayName()
                                         + "' is not allowed to create a certificate and a soft sign unit.", 403);
          }

          // Lowering the profile's limits needs its own permission; the flag is passed on to
          // generateCertificate.
          final boolean auth4LowCertProfLimits = Boolean.parseBoolean(getFirstParamValue("grant_auth_for_low_cert_profile_limits"));
          if (auth4LowCertProfLimits) {
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit-with-low-CSR-limits",
                                        ctx, conn)) {
              throw new SecResultException("User '"
                                           + session.getUserDisplayName()
                                           + "' is not allowed to create a certificate for a request that "
                                           + "does not fulfill the standard requirements of the certificate profile.",
                                           403);
            }
          }

          final String serialNo = getFirstParamValue("sernum");
          final String standardRestriction = getFirstParamValue("restriction");
          extCustomerId = getFirstParamValue("subject_ext_customer_id");
          final byte[][] additionalCertChainElements = null;

          // collect the external account names
          int i = 0;
          String extAccountName;
          do {
            extAccountName = getFirstParamValue("ext_account_name" + i++);
            if (null != extAccountName) {
              extAccountNames.add(extAccountName);
            }
          } while (null != extAccountName);

          // An optional root PKCS#12 and its password are passed through to certificate
          // generation; empty CRL and OCSP URLs are passed as null.
          final DocumentContent rootP12Upload = httpRequest.getFile("root_softkeypkcs12");
          final byte[] rootP12 = null == rootP12Upload ? null : rootP12Upload.getContent();
          final String rootPassword = getFirstParamValue("root_pwd");

          // CRL url and OCSP url
          final String crlDistPoint = getFirstParamValue("crl_dist_point");
          final String ocspUrl = getFirstParamValue("ocsp_url");

          // The returned pair is read differently below: with a CSR, getEncoded gives the
          // certificate; without one, getValue gives the PKCS#12 and getName its password.
          crtKeyPair = mngr.generateCertificate(certProfileId.longValue(),
                                                serialNo,
                                                csr,
                                                false,
                                                commonName,
                                                standardGivenName,
                                                standardFamilyName,
                                                standardTitle,
                                                standardOrgName,
                                                standardOrgUnit,
                                                subjectEmailAddr,
                                                standardCountryCode,
                                                standardState,
                                                standardLocality,
                                                standardPostalCode,
                                                standardStreet,
                                                userPrincipalName,
                                                dnsNameList.toArray(new String[0]),
                                                additionalCertChainElements,
                                                validNotBefore,
                                                StringUtil.isNullOrEmpty(ocspUrl) ? null : ocspUrl,
                                                StringUtil.isNullOrEmpty(crlDistPoint) ? null : crlDistPoint,
                                                standardRestriction,
                                                pin,
                                                rootP12,
                                                rootPassword,
                                                auth4LowCertProfLimits,
                                                getSessionOrgId(),
                                                conn);
        }

        byte[] certBytes = null;
        X509Cert cert;
        // With a CSR there is no PKCS#12, only the issued certificate, so certBytes is set only
        // here and later selects the p7b download.
        if (null != csr) {
          certBytes = crtKeyPair.getEncoded();
          try {
            cert = new X509Cert(certBytes);
          }
          catch (Exception e) {
            Logger.logException(e);
            throw new SecSignerException("Cannot parse the just created certificate: " + e.getMessage());
          }
        }
        else {
          // An uploaded PKCS#12 is opened with the request PIN, a generated one with the password
          // returned by generateCertificate.
          final boolean uploaded = (null != p12);
          final String p12Password;
          if (uploaded) {
            p12Password = pin;
          }
          else {
            Objects.requireNonNull(crtKeyPair, "The generated key has disappeared. Cannot download it.");
            p12 = crtKeyPair.getValue();
            p12Password = crtKeyPair.getName();
          }

          final Pkcs12Keystore p12Keystore = new Pkcs12Keystore(new ByteArrayInputStream(p12), p12Password);
          final X509Cert[] allCertificates = p12Keystore.getSignatureChains();
          // The first certificate of the keystore's signature chains is taken as the unit's
          // certificate; an empty result aborts the creation.
          if ((null == allCertificates) || (allCertificates.length < 1)) {
            throw new SecSignerException("Could not find any X.509 certificate in the generated or uploaded PKCS#12 file.");
          }
          cert = allCertificates[0];

          // A generated PKCS#12 is returned inline only when the profile does not send a download
          // link; an uploaded one is never sent back.
          if ((!uploaded) && (null != certProfile) && (!certProfile.getSendPrKeyDwnldLink())) {
            settings.put("p12filename", cert.getSubjectShortName() + ".p12");
            settings.put("p12file", p12);
          }
        }

        final Long orgId = getSessionOrgId();
        // CA certificates are not bound to the session user
        final boolean isCaCert = ((null != p12) || (null != crtKeyPair.getValue())) && cert.isCaCertificate();
        if (null == ownerUserId) {
          ownerUserId = isCaCert ? null : getSessionUserIdId();
        }

        final String s_createAndStore = getFirstParamValue("insert_softsignunit_into_database");
        Logger.verbose("Request parameter insert_softsignunit_into_database=" + s_createAndStore);
        // Storing is the default: a missing parameter stores, "true" in any case stores, and any
        // other value such as "false" or "yes" skips the database insert.
        final boolean createAndStore = (null == s_createAndStore) || Boolean.parseBoolean(s_createAndStore);

        Long softSignUnitId = null;
        if (createAndStore) {
          Boolean validateCert = null;
          if (null != certProfile) {
            // For sign modes 2 and 3 the certificate is stored without validation, for the reason
            // the log message gives; for other modes validateCert stays null.
            final int signMethod = certProfile.getSignModeId().intValue();
            if ((signMethod == 2) || (signMethod == 3)) {
              validateCert = Boolean.FALSE;
              Logger.info("Validation of new certificate switched off since SecPKI cannot trust already a self-signed certificate "
                                  + "that was just generated. The same applies to certificates of the built-in CA.");
            }
          }

          // The returned unit's ID is kept because the download link below needs it.
          softSignUnitId = mngr.createSoftSignUnit(certProfileId, p12, encrPassword, pin, null,
                                                   certBytes, orgId, ownerUserId, isCaCert,
                                                   validateCert, p12Usage, extAccountNames, extCustomerId,
                                                   subjectEmailAddr, submitterEmailAddr, emailText, emailTextSecondPart,
                                                   procedureName, conn).getId();
        }

        // create a p7b download for a certificate generated for a CSR
        if (null != certBytes) {
          // Only the CSR path sets certBytes, so only a certificate issued for a CSR gets a p7b
          // chain download in the response.
          try {
            settings.put("p7bfilename", cert.getSubjectShortName() + ".p7b");
            settings.put("p7bfile", buildCertificateChain(cert, conn));
          }
          catch (Exception e) {
            Logger.logException(e);
            throw new SecSignerException("Cannot prepare a certificate chain file (p7b) containing the certificate "
                                                 + "just generated: " + e);
          }
        }

        // A download link can be sent only for a stored unit; when storing was switched off, the
        // missing link is only logged.
        if ((null != certProfile) && certProfile.getSendPrKeyDwnldLink()) {
          if (null == softSignUnitId) {
            Logger.logError("Cannot send a download link to the subject of the generated certificate "
                                    + "because the softkey was not inserted into the database.");
          }
          else {
            Logger.info("Sending a download link to the subject of the generated certificate.");
            new SoftSignUnitDao(ctx, null).sendDownloadLink(softSignUnitId,
                                                            ctx,
                                                            orgId,
                                                            conn);
          }
        }
      }
    }
    catch (SoftRejectException srex) {
      Logger.logException(srex);
      final List<String> remarks = srex.getRejectReasons();
      final StringBuilder otherRemarks = new StringBuilder();
      if (null != remarks) {
        // Each reason goes into the response as rejectreason0, rejectreason1 and so on, and all
        // are joined in order for the notification text.
        for (int i = 0; i < remarks.size(); i++) {
          final String remark = remarks.get(i);
          settings.put("rejectreason" + i, remark);
          Logger.warning("Reason for CSR rejection: " + remark);

          otherRemarks.append(remark);
        }
      }
      // Tells the client whether these rejection reasons may be overridden on a resubmission.
      settings.put("submittermayoverride", srex.isOverridable());

      if (submitForAuthorization) {
        Logger.warning("The submitted CSR needs explicit authorization. It will be stored in the database and wait there for authorization.");

        // Queuing needs the profile ID, which only the generation branch sets, so a rejection
        // raised before it, for example by an e-mail check, cannot be queued.
        if (null == certProfileId) {
          throw new SecResultException("The submitted CSR could not be stored in the database in the authorization queue since the certificate profile ID is null.",
                                       500);
        }
        if (null == submitterEmailAddr) {
          throw new SecResultException("The submitted CSR could not be stored in the database in the authorization queue since the submitter's e-mail address is null.",
                                       400);
        }
        final String reason4violation = getFirstParamValue("reason_for_violation");
        if (null == reason4violation) {
          throw new SecResultException("The submitted CSR could not be stored in the database in the authorization queue "
                                         + "since no reason has been specified why a request shall be submitted which does not comply with the rules.", 400);
        }

        // Without a submitted CSR, the request carried by the exception is queued and marked so
        // that a new key pair is generated on approval.
        final boolean generateNewKey;
        if (null == csr) {
          generateNewKey = true;
          csr = srex.getData();
          Objects.requireNonNull(csr, "CSR missing in CertSignReqSoftRejectException.");
        }
        else {
          generateNewKey = false;
        }

        final CertSignReqDao csrDao = new CertSignReqDao(ctx, null);
        final CertSignReq req = new CertSignReq();
        req.setCertProfileId(certProfileId);
        req.setSubmitterUserId(getSessionUserIdId());
        req.setSubmitterEmail(submitterEmailAddr);
        req.setCsr(csr);
        req.setGenerateNewKeyPair(Boolean.valueOf(generateNewKey));
        // The reason for the violation is stored as UTF-8 bytes together with the request, the
        // submitter and the requested start date.
        req.setViolationReason(reason4violation.getBytes(StandardCharsets.UTF_8));
        req.setCertValidNotBefore(validNotBefore);
        req.setProcedureName(procedureName);

        try {
          csrDao.save(req, conn);
        }
        catch (Exception e) {
          Logger.logException(e);
          throw new SecResultException("The submitted CSR could not be stored in the database in the authorization queue: "
                                       + e.getMessage(), 500);
        }

        // Signals to the client that the request now waits for authorization instead of having
        // failed outright.
        settings.put("csr_inserted_into_auth_queue", Boolean.TRUE);

        final SoftSignUnitDao ssud = new SoftSignUnitDao(ctx, null);
        try {
          // The queued CSR is parsed again only to render it as text for the notification to the
          // registration authorities.
          final CertificationRequest csr_a = new CertificationRequest(csr);
          ssud.notifyRegistrationAuthorities(certProfileId,
                                             getUserDisplayName(getSessionUserIdId(), ctx, conn),
                                             submitterEmailAddr,
                                             certProfile.getProfileName(), csr_a.toString(),
                                             otherRemarks.toString(),
                                             reason4violation,
                                             getSessionOrgId(),
                                             conn);
        }
        catch (Exception e) {
          // A failed notification is reported as status 500 even though the request was already
          // saved to the queue above.
          throw new SecResultException(e.getMessage(), 500);
        }
      }
      else {
        // Without submit_req_for_authorization nothing is stored; the response still carries the
        // reasons and the override flag so the client can resubmit.
        Logger.logError("The submitted CSR was rejected, but could still be re-submitted for explicit authorization.");
      }
    }
    catch (Exception e) {
      // Every other exception raised in the try ends here and is rewrapped with status 400 and a
      // prefixed message.
      Logger.logException(e);
      throw new SecResultException("Softsignunit could not be created: " + e.getMessage(), 400);
    }

    return settings;
  }

  private void validateEmailAddress(String emailAddr, byte[] csr, boolean overrideRemarks)
          throws SoftRejectException, SecResultException
  {
    if (null == emailAddr) {
      return;
    }

    final int atPos = emailAddr.indexOf('@');
    if (0 > atPos) {
      throw new SecResultException("The specified e-mail address '" + emailAddr
                                   + "' is invalid since it does not contain an '@'.", 400);
    }
    final int ddot = emailAddr.indexOf('.', atPos);
    if (0 > ddot) {
      throw new SecResultException("The specified e-mail address '" + emailAddr
                                   + "' is invalid since it does not contain an '.' in the part after '@'.", 400);
    }
    if ((!overrideRemarks) && (0 <= emailAddr.indexOf(','))) {
      final List<String> remarks = new ArrayList<>();
      remarks.add("The specified e-mail address '" + emailAddr + "' contains a ','.");
      throw new SoftRejectException("The specified e-mail address might be invalid and should be double-checked.",
                                    remarks, true, // override might be granted
              csr);
    }
  }

  /**
   * This function is used to generate a p7b download file based on the certificate chain validation.
   *
   * @param subCert subject certificate to export as p7b. If validation of the certificate chain fails then this will be the only certificate in the output file
   * @param conn    DB connection
   * @return PEM encoded PKCS#7 data
   * @throws SecSignerException
   * @throws java.text.ParseException
   */
  private byte[] buildCertificateChain(X509Cert subCert, Connection conn)
          throws SecSignerException, ParseException
  {
    final CertificateChainValidator validator;

    try {
      // The chain validator belongs to the session's organisation, so the chain reflects that
      // organisation's trust settings.
      validator = RequestContext.getInstance().getCertificateValidator(conn).getChainValidator(getSessionOrgId(), conn);
    }
    catch (Exception e) {
      Logger.logException(e);
      throw new SecSignerException("Cannot get a certificate chain validator to "
                                           + "download the certificate's chain: " + e);
    }

    final SignedData p7 = new SignedData(null, null);
    try {
      final Date now = new Date();
      final List<String> warnings = null;
      final CertificateBase trustedCert = null;
      final List<String> crlUrls = null;
      final List<CertificateBase> chain = new ArrayList<>();
      // The validator fills chain while it checks the certificate at the current time; warnings
      // and CRL URLs are not collected.
      final int state = validator.validate(subCert, now, warnings, crlUrls, chain, null, true,
                                           true, false, false);

      // A state other than 1 is handled as a failed validation, per the log message, and the file
      // then holds only the subject certificate instead of the full chain.
      if (1 != state) {
        Logger.warning("Could not validate the certificate chain of the specified certificate to download its chain. The p7b file to download will contain the certificate itself only.");
        p7.addTimestamp((CertificateBase) subCert, 0);
      }
      else {
        // Each chain element is added to the SignedData in the order the validator returned it.
        for (CertificateBase cert : chain) {
          p7.addTimestamp(cert, 0);
        }
      }
      // The PKCS#7 structure is returned PEM-encoded as UTF-8 bytes, ready to be served as a .p7b
      // file.
      return PemUtils.encodePem(p7.getEncoded(), 8).getBytes(StandardCharsets.UTF_8);
    }
    catch (Exception e) {
      Logger.logException(e);
      throw new SecSignerException("Cannot prepare a certificate chain file (p7b): " + e);
    }
  }

  /**
   * Returns the only value of a csv field: null when the column is absent, the single value
   * otherwise. A cell that parsed into two values for one user is rejected with status 400 naming
   * the field.
   */
  private static String getSingleValue(String[] array, String name)
          throws SecResultException
  {
    if (null == array) {
      return null;
    }
    if (1 != array.length) {
      throw new SecResultException("The uploaded csv file contains " + array.length + " " + name + " for a single user.",
                                   400);
    }

    return array[0];
  }

  /**
   * Resolves a softkey owner from the LDAP directories the session user may search and returns
   * that directory profile together with the owner's local user ID. An existing account is updated
   * with the directory data, and a missing one is created. Exactly one directory match is required
   * across all permitted directories, and no permitted directory at all is a 400 error.
   */
  private Pair<IdProfile, Long> resolveSoftkeyOwner(String softkeyOwnerUsrName,
                                              RequestContext ctx,
                                              Connection conn)
          throws SecResultException
  {
    final Long orgId = getOrgId();

    final SecSignIdBL secSignIdBL = new SecSignIdBL(ctx, getIdentityProvider());

    Objects.requireNonNull(softkeyOwnerUsrName, "Softkey could not be created since no owner username has been specified in the request.");

    // in which LDAP directories may the session user search?
    final RegistAuthManager ramngr = new RegistAuthManager(ctx, null);

    final List<Long> ldapDirs;
    try {
      // The permitted directories come from the registration authorities whose administrator
      // groups include the session user; a lookup failure is reported as status 500.
      ldapDirs = ramngr.findLdapDirectoriesForRegAuth(getSessionUserIdId(), getSessionOrgId(), session, conn);
    }
    catch (Exception e) {
      throw new SecResultException("Could not look up the LDAP directories in which "
                                   + "the registration authorities of whose administrator "
                                   + "user groups the session user is member may search to register a smartcard: "
                                   + e.getMessage(), 500);
    }
    Logger.trace("The session user may search in the following LDAP directories to generate a certificate: "
                         + ldapDirs);
    if ((null != ldapDirs) && (!ldapDirs.isEmpty())) {
      final List<OAuthUserData> existingAccounts = new ArrayList<>();
      for (Long ldapDirId : ldapDirs) {
        // Matches from every permitted directory are pooled before counting.
        existingAccounts.addAll(searchLdapUsersForOwner(softkeyOwnerUsrName, ldapDirId, false, ctx, conn));
      }

      // The count spans all directories, so one match in each of two directories is two matches
      // and fails just like zero.
      if (1 != existingAccounts.size()) {
        throw new SecResultException("Softkey could not be generated since there are " + existingAccounts.size()
                                             + " LDAP users having the name '" + softkeyOwnerUsrName
                                             + "'. Should have been exactly 1.", 500);
      }

      final IdProfile idProfileLdap = existingAccounts.get(0).getProfile();

      // register this user in SecSign ID if it does not yet exist
      Logger.info("Looking up the softkey owner username '" + softkeyOwnerUsrName
                          + "' in SecPKI to check if the user has an account in SecPKI already.");
      final SecSignID secSignId;
      try {
        // The final false flag is passed as is; a lookup error aborts, while a null result leads
        // to creating a new account below.
        secSignId = secSignIdBL.getSecSignIdForUsername(softkeyOwnerUsrName, orgId, false, conn);
      }
      catch (Exception e) {
        Logger.logException(e);
        throw new SecResultException("Sotkey could not be registered since the "
                                             + "look-up of the username '" + softkeyOwnerUsrName
                                             + "' failed: " + e.getMessage(),
                                     500);
      }
      final Long auSoftkeyOwnerId;
      if (null != secSignId) {
        auSoftkeyOwnerId = secSignId.getUserIdId();

        // update some of the user's settings by those from LDAP
        Logger.info("Update IdProfile for existing SecSign ID  '"
                            + softkeyOwnerUsrName + "' (as softkey owner) with data from the LDAP server.");
        final IdProfileDao idProfileDao = new IdProfileDao(ctx, null);
        // The example selects the IdProfile row by the owner's user ID; the directory profile
        // supplies the new values.
        final IdProfile example = new IdProfile();
        example.setUserIdId(auSoftkeyOwnerId);

        // Addresses and phone numbers taken from the directory are marked verified before the
        // update, but only when present.
        if (StringUtil.isNotEmpty(idProfileLdap.getEmailAddress())) {
          idProfileLdap.setEmailAddressVerifd(Boolean.TRUE);
        }
        if (StringUtil.isNotEmpty(idProfileLdap.getMobilPhoneNr())) {
          idProfileLdap.setMobilPhoneNrVerifd(Boolean.TRUE);
        }

        try {
          idProfileDao.update(idProfileLdap, example, conn);
        }
        catch (Exception e) {
          Logger.logException(e);
          throw new SecResultException("Cannot update the IdProfile of SecSignID '" + softkeyOwnerUsrName
                  + "' (as softkey owner) with data from LDAP: "
                  + e.getMessage(), 500, e);
        }
      }
      else {
        // create a new SecSign ID for this softkey owner
        try {
          Logger.info("The username '" + softkeyOwnerUsrName
                              + " of the softkey to generate does not exist in SecPKI yet. "
                              + "Will generate a SecSign ID with that name.");

          final byte[] deviceCrt = null;
          final String devicePin = null;
          final boolean getRootCrtFromAuthCode = true;
          final boolean bindDeviceCrtToSignUser = false;
          final Long firstParentDevice = null;
          final boolean updateSecSignId = true;
          // The new account is tagged with an LDAP origin and a reason text so it can be told
          // apart from self-registered ones.
          final OriginTag ot = new OriginTag(SessionOrigin.LDAP, "Was created to generate a softkey for an LDAP/AD user.");
          getSecSignIdManager().createSecSignId(softkeyOwnerUsrName, orgId, idProfileLdap, updateSecSignId,
                                             deviceCrt, bindDeviceCrtToSignUser, devicePin,
                                             getRootCrtFromAuthCode, firstParentDevice, ot, conn);
          // The new account is read back by name because createSecSignId's result is not used, and
          // the owner's user ID is needed.
          auSoftkeyOwnerId = getSecSignId(softkeyOwnerUsrName, ctx, conn).getUserIdId();
        }
        catch (Exception e) {
          final String message = "Could not create new SecSign ID '" + softkeyOwnerUsrName
                  + "' to generate a softkey for this new user: " + e.getMessage();
          Logger.logError(message);
          Logger.logException(e);
          throw new SecResultException(message, 500, e);
        }
      }
      return new Pair<>(idProfileLdap, auSoftkeyOwnerId);
    }
    else {
      throw new SecResultException("Cannot generate a softkey for '" + softkeyOwnerUsrName
              + "' since the current user is not assigned to the administrator "
              + "user group of any registration auhority that "
              + "may search at any LDAP server.", 400);
    }
  }

  /**
   * Deletes a list of soft sign units.
   *
   * @param unitIds Soft sign unit IDs
   * @param ctx     Request context
   * @param conn    Db connection
   * @throws SecResultException
   */
  private void deleteSoftSignUnits(Long[] unitIds, RequestContext ctx, Connection conn)
          throws SecResultException
  {
    // The permission is checked before the null check, so an unauthorised caller gets 403 even
    // with no IDs.
    if (!session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.deleteSoftSignUnit",
                                ctx, conn)) {
      throw new SecResultException("User '"
                                   + session.getUserDisplayName()
                                   + "' is not allowed to delete soft sign unit.", 403);
    }

    if (unitIds == null) {
      return;
    }

    // IDs are deleted one by one in array order; the first failure stops the loop with status 500,
    // and units deleted before it are not restored here.
    for (Long unitId : unitIds) {
      final SoftSignUnitDao unitDao = new SoftSignUnitDao(ctx, getIdentityProvider());
      try {
        unitDao.deleteSoftSignUnit(unitId.longValue(), conn);
      }
      catch (Exception e) {
        Logger.logException(e);
        throw new SecResultException("SoftSignUnit item cannot be deleted: "
                                     + e.getMessage(), 500, e);
      }
    }
  }

  /**
   * Gets details of a soft sign unit or exports its certificate, chain or private key.
   *
   * @param unitId Soft sign unit ID
   * @param ctx    Request context
   * @param conn   Db connection
   * @return Details of a soft sign unit
   * @throws SecResultException
   */
  private Map<String, Object> getSoftSignUnitDetails(Long unitId,
                                                     RequestContext ctx, Connection conn)
          throws SecResultException
  {
    // At most two path segments: the unit ID and an optional export kind.
    if (getPathParamCount() > 2) {
      throw wrongParameterCount();
    }

    final Long ticketSoftkeyId;
    final String downloadAuthCode;
    final Long orgId;
    // A download session restricts access to the one softkey its ticket names and takes the
    // organisation from the ticket; any other session needs the details permission and uses its
    // own organisation.
    if (session instanceof SoftkeyDownloadSession) {
      final SoftkeyDownloadSession dSession = (SoftkeyDownloadSession) session;
      final SoftkeyDownloadData data = dSession.getDownloadData();
      downloadAuthCode = data.getTicket();

      // the ID of the softkey to download shall be the same as the one in the temporary softkey download session
      final Long sessionSoftkeyId = data.getSoftkeyId();

      orgId = data.getOrgId();

      // The ID from the path, when given, must equal the ticket's softkey ID by value; a null ID,
      // as passed from doGet, simply uses the ticket's ID.
      if ((null != unitId) && (sessionSoftkeyId.longValue() != unitId.longValue())) {
        throw new SecResultException("The requested softkey ID does not match the one of the download auth code.", 403);
      }
      ticketSoftkeyId = sessionSoftkeyId;
    }
    else if (session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitDetails",
                                    ctx, conn)) {
      ticketSoftkeyId = unitId;
      downloadAuthCode = null;
      orgId = getOrgId();
    }
    else {
      throw new SecResultException("User '" + session.getUserDisplayName()
                                   + "' is not allowed to get details of a softkey.", 403);
    }

    final SoftSignUnit unit;
    final Long ownerUserId;
    final SoftSignUnitDao unitDao = new SoftSignUnitDao(ctx, getIdentityProvider());
    try {
      // A missing unit and a failed owner lookup both end as status 404.
      unit = unitDao.getById(ticketSoftkeyId, conn);
      ownerUserId = unitDao.findUserIdForCertificate(unit, conn);
    }
    catch (Exception e) {
      Logger.logException(e);
      throw new SecResultException("SoftSignUnit could not be found", 404);
    }

    // Two segments mean an export. The second segment chooses cert, certchain, softkey or
    // softkeyandpinletter, each with its own check, and every export sets "export" to a file name
    // and "file" to the content.
    if (getPathParamCount() == 2) {
      final Map<String, Object> attributes = new HashMap<>();
      if ("cert".equalsIgnoreCase(getPathParam(1))) {
        Logger.info("Exporting the certificate of the SoftSignUnit with ID " + ticketSoftkeyId + ".");

        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivCert",
                                    ctx, conn)) {
          throw new SecResultException("User '"
                                       + session.getUserDisplayName()
                                       + "' is not allowed to download the certificate of a softkey.", 403);
        }

        // The stored certificate is served as DER under the holder's name.
        attributes.put("export", unit.getHolder() + ".der");
        attributes.put("cert", unit.getCert());
        attributes.put("file", new DocumentContent(unit.getCert(), unit.getHolder() + ".der"));
      }
      else if ("certchain".equalsIgnoreCase(getPathParam(1))) {
        Logger.info("Exporting the certificate chain of the SoftSignUnit with ID " + ticketSoftkeyId + ".");
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivCert",
                                    ctx, conn)) {
          throw new SecResultException("User '"
                                       + session.getUserDisplayName()
                                       + "' is not allowed to download the certificate chain of a softkey.", 403);
        }

        final byte[] p7b;
        try {
          // The chain is rebuilt from the stored certificate at request time, so it reflects the
          // organisation's current validator.
          final X509Cert cert = new X509Cert(unit.getCert());
          p7b = buildCertificateChain(cert, conn);
        }
        catch (Exception e) {
          Logger.logException(e);
          throw new SecResultException("Cannot prepare a certificate chain file (p7b) containing the certificate "
                                               + "chain of a softkey: " + e, 500);
        }

        attributes.put("export", unit.getHolder() + ".p7b");
        attributes.put("certchain", p7b);
        attributes.put("file", new DocumentContent(p7b, unit.getHolder() + ".p7b"));
      }
      else if ("softkey".equalsIgnoreCase(getPathParam(1))) {
        Logger.info("Exporting the certificate and private key of the SoftSignUnit with ID " + ticketSoftkeyId + ".");
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivKey",
                                    ctx, conn)) {
          throw new SecResultException("User '"
                                       + session.getUserDisplayName()
                                       + "' is not allowed to download the private key of a softkey.", 403);
        }

        // throws if the certificate profile does not allow the download
        getCertProfileForDownload(unit.getCertProfileId(), unit.getId(), ctx, conn);

        // A null profile from getCertProfileForDownload lets this download go ahead; only a
        // profile that forbids private key downloads stops it.
        attributes.put("export", unit.getHolder() + ".pkcs12");

        final byte[] pkcs12;
        pkcs12 = unit.getKey();
        if (null == pkcs12) {
          throw new SecResultException("SoftSignUnit " + ticketSoftkeyId + " does not have a private key in the database.", 404);
        }

        attributes.put("softkey", pkcs12);
        attributes.put("file", new DocumentContent(pkcs12, unit.getHolder() + ".p12"));
      }
      else if ("softkeyandpinletter".equalsIgnoreCase(getPathParam(1))) {
        Logger.info("Exporting the certificate, private key and PIN letter of the SoftSignUnit with ID " + ticketSoftkeyId + ".");
        DocumentContent docCont = null;

        // This export needs the download ticket itself; a data-process permission alone does not
        // grant it.
        if (null == downloadAuthCode) {
          // allow this only in a softkey download session
          throw new SecResultException("User '"
                                       + session.getUserDisplayName()
                                       + "' is not allowed to download the private key and PIN letter of a softkey.", 403);
        }

        final CertProfile certProf = getCertProfileForDownload(unit.getCertProfileId(), unit.getId(), ctx, conn);

        // Unlike the plain softkey export, this path refuses a unit without a certificate profile,
        // because the PIN letter settings live there.
        if (null == certProf) {
          throw new SecResultException("The download of the private key and PIN letter of the SoftSignUnit with ID "
                                       + ticketSoftkeyId + " is not possible since no certificate profile is assigned to the softkey.", 403);
        }

        // A PIN letter is produced only when the profile names a letter template; otherwise only
        // the PKCS#12 is sent.
        if (certProf.getRegAuthPinLetterId() != null) {
          // a PIN letter is associated to this certificate profile
          Logger.info("Generating a PIN letter for the download of the SoftSignUnit with ID "
                              + ticketSoftkeyId + " of '" + session.getUserDisplayName() + "'.");

          final RegAuthPinLetterService pinLetterService = new RegAuthPinLetterService(ctx, getIdentityProvider());
          try {
            final String encryptedPin = null;
            final String soft_key_encrypted = unit.getEncrPasswordDecrypted();
            final String encryptionPassword5TransportedPdf;
            // For a master-encrypted password the value from getEncrPasswordDecrypted goes through
            // decryptPassword once more; otherwise it is used as it is.
            if (unit.isEncrMasterPwd()) {
              encryptionPassword5TransportedPdf = PasswordUtil.decryptPassword(soft_key_encrypted);
            }
            else {
              encryptionPassword5TransportedPdf = soft_key_encrypted;
            }

            docCont = pinLetterService.generatePinLetter(certProf.getRegAuthPinLetterId(), ownerUserId,
                                                         encryptedPin,
                                                         encryptionPassword5TransportedPdf,
                                                         certProf.getOrgId(),
                                                         conn);
          }
          catch (Exception e) {
            Logger.logException(e);
            throw new SecResultException("Could not generate a PIN letter for the download of the SoftSignUnit with ID "
                                         + ticketSoftkeyId + ": " + e.getMessage(), 500);
          }
        }

        final String p12Name = unit.getHolder() + ".p12";
        final byte[] pkcs12 = unit.getKey();
        if (null == pkcs12) {
          throw new SecResultException("SoftSignUnit " + ticketSoftkeyId + " does not have a private key in the database.", 404);
        }
        final DocumentContent docCont2 = new DocumentContent(pkcs12, p12Name);
        // "softkey" always carries the raw PKCS#12, whereas "file" is either that file alone or a
        // zip of it with the PIN letter.
        attributes.put("export", docCont2.getName());
        attributes.put("softkey", docCont2.getContent());

        if (docCont != null) {
          final String p12NameWithPin = unit.getHolder() + "-key-and-PIN-letter.zip";
          try {
            final byte[] zipFile = ZipArchive.toZipBytes(docCont2, docCont);
            attributes.put("file", new DocumentContent(zipFile, p12NameWithPin));
          }
          catch (IOException ex) {
            Logger.logException(ex);
            throw new SecResultException("Cannot create a ZIP file containing the softkey and its PIN letter: "
                                         + ex.getMessage(), ex);
          }
        }
        else {
          // if there is no PIN letter then send only the p12 file
          attributes.put("file", docCont2);
        }

        // The key bytes are already in the response map before this deletion, so the current
        // response still delivers them.
        if (certProf.getDelPrivKeyOnDownld()) {
          Logger.info("Deleting the downloaded private key of the SoftSignUnit with ID "
                              + ticketSoftkeyId + " of '" + session.getUserDisplayName()
                              + "' as defined in the certificate profile '"
                              + certProf.getProfileName() + "'.");

          // The example selects the row by ID and organisation; the selected attributes make the
          // update clear the key and the download ticket columns, so the ticket cannot be used
          // again.
          final SoftSignUnit itemEx = new SoftSignUnit();
          itemEx.setId(ticketSoftkeyId);
          itemEx.setOrgId(orgId);
          final SoftSignUnit itemNv = new SoftSignUnit();
          itemNv.setSelectedAttributes(new String[]{ "softkey", "downloadTicket", "dwnldTicketCreated" });
          final long numUpdated;
          try {
            numUpdated = unitDao.update(itemNv, itemEx, conn);
          }
          catch (Exception e) {
            Logger.logException(e);
            throw new SecResultException("Could not delete the downloaded private key of the SoftSignUnit with ID "
                                         + ticketSoftkeyId + " of '" + session.getUserDisplayName()
                                         + "' as defined in the certificate profile '" + certProf.getProfileName() + "': " + e.getMessage(), 500);
          }
          // Exactly one row must change; otherwise the deletion is reported as failed with status
          // 500.
          if (1L != numUpdated) {
            throw new SecResultException("When trying to delete the downloaded private key of the SoftSignUnit with ID "
                                         + ticketSoftkeyId + " of '" + session.getUserDisplayName()
                                         + "' as defined in the certificate profile '" + certProf.getProfileName()
                                         + "' " + numUpdated + " rows were changed instead of 1.", 500);
          }
        }
      }
      else {
        throw unknownParameter();
      }
      return attributes;
    }
    else {
      // overwrite the owner ID of the softkey with the owner ID of the certificate
      String certProfName = null;
      // Defaults for a unit without a certificate profile: downloading is allowed and the key is
      // not deleted on download.
      Boolean privKeyDownloadAllowed = Boolean.TRUE;
      Boolean deletePrivKeyOnDownload = Boolean.FALSE;
      try {
        unit.setUserIdId(ownerUserId);
        final Long certProfileId = unit.getCertProfileId();
        if (null != certProfileId) {
          final CertProfileDao query = new CertProfileDao(ctx, getIdentityProvider());
          final CertProfile certProfEx = new CertProfile();
          certProfEx.setId(certProfileId);

          final List<CertProfile> certProfiles = query.findByExample(certProfEx, conn);
          final int numCertProfiles = certProfiles.size();
          // This 500 is thrown inside the try, so the catch below turns it into the same 404 as a
          // failed lookup.
          if (1 != numCertProfiles) {
            throw new SecResultException("CertProfile " + certProfileId + " of SoftSignUnit "
                                         + "with ID " + ticketSoftkeyId + " found " + numCertProfiles
                                         + " times.", 500);
          }
          final CertProfile certProf = certProfiles.get(0);
          certProfName = certProf.getProfileName();
          privKeyDownloadAllowed = certProf.getAllowPrivKeyDownld();
          deletePrivKeyOnDownload = certProf.getDelPrivKeyOnDownld();
        }
      }
      catch (Exception e) {
        Logger.logException(e);
        throw new SecResultException("SoftSignUnit could not be found", 404);
      }

      // The map carries the unit fields, the profile name, the two download flags and the status
      // history.
      final Map<String, Object> result = toMap(unit, false);
      result.put("certprofile", certProfName);
      result.put("privkeydownloadallowed", privKeyDownloadAllowed);
      result.put("deleteprivkeyondownload", deletePrivKeyOnDownload);

      // return SoftSignUnitHistory-Details to get further informations about the SoftSignUnit
      result.put("softsignunithistory", getSoftSignUnitHistory(ticketSoftkeyId, ctx, conn));

      return result;
    }
  }

  /**
   * Collects all history entries of one unit into a map keyed by entry ID as a string. A HashMap
   * is used, so the entries come back in no particular order.
   */
  private Map<String, Object> getSoftSignUnitHistory(Long softSignUnitId, RequestContext ctx,
                                                     Connection conn)
          throws SecResultException
  {
    final SoftSignUnitHist item = new SoftSignUnitHist();
    final List<SoftSignUnitHist> historyList;

    item.setSoftSignUnitId(softSignUnitId);

    final SoftSignUnitHistStore store = new SoftSignUnitHistStore(ctx, null);
    try {
      historyList = store.findByExample(item, conn);
    }
    catch (Exception e) {
      throw new SecResultException("Cannot read the history of the SoftSignUnit with ID '"
              + softSignUnitId + "' from the database: " + e.getMessage(), 500);
    }

    final Map<String, Object> resultMap = new HashMap<>();
    for (SoftSignUnitHist o : historyList) {
      resultMap.put(o.getId().toString(), getHistoryEntry(o, conn));
    }

    return resultMap;
  }

  /**
   * Turns one history entry into a map and adds the user name of the account that triggered it and
   * a translated action text chosen by the entry's active flag. A failed user lookup is only
   * logged, and the entry is then returned without triggersecsignid.
   */
  private Map<String, Object> getHistoryEntry(SoftSignUnitHist o, Connection conn)
  {
    final Map<String, Object> item = toMap(o);

    final SecSignIdBL secSignIdBL = new SecSignIdBL(RequestContext.getInstance(), getIdentityProvider());
    try {
      final SecSignID secSignId = secSignIdBL.getSecSignIdForUserIdId(o.getTriggerUserId(),
                                                                      conn);
      item.put("triggersecsignid", secSignId.getUserName());
    }
    catch (Exception e) {
      Logger.logError("Could not look up a SecSign ID of the SoftSignUnit history event with ID "
                              + o.getId() + ": " + e.getMessage());
      Logger.logException(e);
    }
    item.put("softsignunitactionstr", translate((o.getActive().booleanValue()) ? "10000333" : "10000334"));

    return item;
  }

  /**
   * Builds the list entry of one unit. activationdatetime is put explicitly as null when no
   * activation date exists, so the key is always present, and putActive adds the active state.
   */
  private Map<String, Object> toDetailsMap(SoftSignUnitIdProf softSignUnit)
  {
    final Map<String, Object> item = toMap((BusinessObject) softSignUnit);

    if (null == softSignUnit.getActivationDate()) {
      item.put("activationdatetime", null);
    }

    putActive(softSignUnit.getActive(), item);
    return item;
  }

  /**
   * Checks whether a unit's private key may be downloaded and returns its certificate profile. A
   * null profile ID returns null, which callers treat as allowed. Otherwise exactly one profile
   * must exist, and a profile forbidding the download fails with status 403.
   */
  private CertProfile getCertProfileForDownload(Long certProfileId,
                                           Long unitId,
                                           RequestContext ctx,
                                           Connection conn)
          throws SecResultException
  {
    if (null == certProfileId) {
      Logger.warning("Cannot determine whether the download of the private key of the SoftSignUnit with ID "
                             + unitId + " is allowed by a certificate profile since the "
                             + "certificate profile ID has not been stored in the database. Default value is to allow the download then.");
      return null;
    }

    final CertProfile certProf = new CertProfile();
    certProf.setId(certProfileId);

    final CertProfileDao query = new CertProfileDao(ctx, getIdentityProvider());
    final List<CertProfile> certProfiles;
    try {
      certProfiles = query.findByExample(certProf, conn);
    }
    catch (Exception e) {
      Logger.logException(e);
      throw new SecResultException("Could not query the certificate profile "
                                           + certProfileId + " from the database to determine "
                                           + "whether the download of the private key of the SoftSignUnit with ID "
                                           + unitId + " is allowed: " + e.getMessage(), 500, e);
    }

    final int numCertProfiles = certProfiles.size();
    if (1 != numCertProfiles) {
      throw new SecResultException("Found " + numCertProfiles
                                           + " certificate profiles with ID " + certProfileId
                                           + " in the database to determine "
                                           + "whether the download of the private key of the SoftSignUnit with ID "
                                           + unitId + " is allowed instead of 1.", 500);
    }
    final CertProfile profile = certProfiles.get(0);
    if (!profile.getAllowPrivKeyDownld()) {
      throw new SecResultException("The download of the private key of the SoftSignUnit with ID "
                                   + unitId + " is not allowed according to its certificate profile.", 403);
    }
    return profile;
  }

  /**
   * Generates a csv report about the soft sign units of the certificate profiles the user has access to.
   *
   * @param ctx  Request context
   * @param conn Db connection
   * @return the report file
   * @throws java.sql.SQLException
   * @throws SecSignerException
   * @throws SecResultException
   */
  private Map<String, Object> generateReport(RequestContext ctx, Connection conn)
          throws SQLException, SecSignerException, SecResultException
  {
    // The report has its own permission; the complete-list permission checked next only widens
    // which profiles count.
    if (!session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.genSoftSignUnitReport",
                                ctx, conn)) {
      throw new SecResultException("User '"
                                   + session.getUserDisplayName()
                                   + "' is not allowed to create a report about the soft sign units.", 403);
    }

    Logger.info("Generating a report about the softkeys.");
    final boolean includeAll;
    includeAll = session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList",
                                        ctx, conn);

    final CertProfileDao certProfileQuery = new CertProfileDao(ctx, getIdentityProvider());

    // The profiles visible to the session user decide which units appear; without the
    // complete-list permission the query is narrowed to that user's profiles.
    final SecSignID sid = getSecSignId(session.getUserIdentity(), ctx, conn);
    final List<CertProfile> certProfs = certProfileQuery.findCertProfiles(getCertProfileFilter(), sid.getUserIdId(),
                                                                          getSessionOrgId(),
                                                                          true,
                                                                          !includeAll,
                                                                          true,
                                                                          false,
                                                                          conn);
    final int numProfiles = certProfs.size();
    Logger.info("The current userId " + sid.getUserIdId() + " has access to " + numProfiles + " active certificate profiles. The report will include the soft keys generated using these certificate profiles.");

    final StringBuilder sb = new StringBuilder();
    final Long orgId = getSessionOrgId();

    // The first line declares the semicolon as separator for spreadsheet imports; the header names
    // follow in German, and the text is encoded as ISO-8859-1 below so each umlaut is a single
    // byte.
    sb.append("sep=;\r\n");
    sb.append("Zertifikat Subjekt;Besitzer Nachname;Besitzer Vorname;Besitzer E-Mail;Verfahren;Externe ID;g\u00fcltig nicht vor;g\u00fcltig nicht nach;gesperrt am;Status\r\n");

    int total = 0;
    // Each profile adds its own section; profiles without any matching unit add nothing.
    for (CertProfile profile : certProfs) {
      total += appendReportRows(profile.getId(), profile.getProfileName(), sb, orgId, conn);
    }

    final Map<String, Object> resultMap = new HashMap<>();
    resultMap.put("export", "softkeys-report.csv");
    resultMap.put("file", new DocumentContent(sb.toString().
            getBytes(StandardCharsets.ISO_8859_1),
                                              "softkeys-report.csv"));
    return resultMap;
  }

  /**
   * Appends the report section for one certificate profile and returns how many units it listed.
   * It uses the same filter parameters as the list, builds database criteria for the profile, and
   * then parses every unit's certificate, because the certificate's serial number is needed for
   * the revocation date. Each matching unit becomes one quoted row; the rows are sorted and
   * written under the profile name with a count and a separator line.
   */
  private int appendReportRows(Long certProfId, String certProfName,
                               StringBuilder sb, Long orgId,
                               Connection conn)
          throws SecSignerException, SecResultException
  {
    final RequestContext ctx = RequestContext.getInstance();
    final ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(ctx, getIdentityProvider());
    final PersonDao personDao = new PersonDao(ctx, getIdentityProvider());
    final SoftSignUnitDao unitDao = new SoftSignUnitDao(ctx, getIdentityProvider());

    // --------------------------------------------
    // collect input items for the filter function
    final Boolean isCrtKUDigSig = getBooleanFilter("isCrtKUDigSig");
    final Boolean isCrtKUNonRep = getBooleanFilter("isCrtKUNonRep");
    final Boolean isCrtKUKeyEnc = getBooleanFilter("isCrtKUKeyEnc");
    final Boolean isCrtKUDataEnc = getBooleanFilter("isCrtKUDataEnc");
    final Boolean isCrtKUKeyAgr = getBooleanFilter("isCrtKUKeyAgr");
    final Boolean isCrtKUKeyCertSign = getBooleanFilter("isCrtKUKeyCertSign");
    final Boolean isCrtKUCrlSign = getBooleanFilter("isCrtKUCrlSign");
    final Boolean isCrtKUEncipherOnly = getBooleanFilter("isCrtKUEncipherOnly");
    final Boolean isCrtKUDecipherOnly = getBooleanFilter("isCrtKUDecipherOnly");

    final Boolean isCrtKUTspSign = getBooleanFilter("isCrtKUTspSign");
    final Boolean isCrtKUOcspSign = getBooleanFilter("isCrtKUOcspSign");
    final Boolean isCrtKUTslSign = getBooleanFilter("isCrtKUTslSign");
    final Boolean isCrtKUTlsClientAuth = getBooleanFilter("isCrtKUTlsClientAuth");
    final Boolean isCrtKUEmailSig = getBooleanFilter("isCrtKUEmailSig");

    final String subjCommonNameFilter = getFirstParamValue("subjCommonNameFilter");
    final String subjCountryFilter = getFirstParamValue("subjCountryFilter");
    final String subjStateFilter = getFirstParamValue("subjStateFilter");
    final String subjLocalityFilter = getFirstParamValue("subjLocalityFilter");
    final String subjStreetFilter = getFirstParamValue("subjStreetFilter");
    final String subjectZipCodeFilter = getFirstParamValue("subjectZipCodeFilter");
    final String subjOrgFilter = getFirstParamValue("subjOrgFilter");
    final String subjOrgUnitFilter = getFirstParamValue("subjOrgUnitFilter");
    final String subjEMailAddrFilter = getFirstParamValue("subjEMailAddrFilter");
    final String subjDnsNameFilter = getFirstParamValue("subjDnsNameFilter");

    final String eccCurveFilter = getFirstParamValue("eccCurveFilter");

    final String rsaKeyLenFilter = getFirstParamValue("rsaKeyLenFilter");

    final String hashAlgFilter = getFirstParamValue("hashAlgFilter");

    final Integer trustedCAIdFilter = getParamInt("trustedCAIdFilter");

    Logger.verbose("The report generation might be slow because all certificates have to be parsed to check if they match some of the given search criteria and to retrieve the revocation date.");

    CertificateChainValidator validator = null;
    // The chain validator is created only when a trusted CA filter is given, the one case in which
    // matchesFilters uses it.
    if (null != trustedCAIdFilter) {
      try {
        validator = ctx.getCertificateValidator(conn).getChainValidator(getSessionOrgId(), conn);
      }
      catch (Exception e) {
        Logger.logException(e);
        throw new SecSignerException("Could not get a certificate chain validator to match "
                                             + "the trusted CA ID of the searched SoftSignUnits: " + e.getMessage());
      }
    }

    // select the softkeys based on the certificate profile ID
    final SoftSignUnitIdProf searchCriteria = buildSearchCriteria(ctx, certProfId,
                                                                  session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList",
                                                                                         ctx, conn),
                                                                  false,
                                                                  conn);
    // The search is limited to the session's organisation in addition to the profile.
    searchCriteria.setOrgId(orgId);
    List<SoftSignUnitIdProf> unitList;
    final SoftSignUnitIdProfDao unitDao2 = new SoftSignUnitIdProfDao(ctx, getIdentityProvider());
    try {
      unitList = unitDao2.findByExample(searchCriteria, conn);
    }
    catch (Exception e) {
      Logger.logException(e);
      throw new SecSignerException("Cannot retrieve the details of SoftSignUnit for the certificate profile '"
                                     + certProfId + "' in org with ID '" + orgId + "': "
                                     + e.getMessage(), e);
    }

    int numSoftkeys = 0;

    if (!unitList.isEmpty()) {
      final ArrayList<String> rows = new ArrayList<>(unitList.size());

      for (SoftSignUnitIdProf softSignUnit : unitList) {
        // Unlike the list, the certificate is always parsed here, even without filters, because
        // its serial number is needed for the revocation date column.
        final Pair<X509Cert, Boolean> p = matchesFilters(softSignUnit, isCrtKUDigSig, isCrtKUNonRep, isCrtKUKeyEnc,
                                                             isCrtKUDataEnc, isCrtKUKeyAgr, isCrtKUKeyCertSign,
                                                             isCrtKUCrlSign, isCrtKUEncipherOnly,
                                                             isCrtKUDecipherOnly, isCrtKUTspSign, isCrtKUOcspSign,
                                                             isCrtKUTslSign, isCrtKUTlsClientAuth, isCrtKUEmailSig,
                                                             subjCommonNameFilter, subjCountryFilter, subjStateFilter,
                                                             subjLocalityFilter, subjStreetFilter, subjectZipCodeFilter,
                                                             subjOrgFilter, subjOrgUnitFilter, subjEMailAddrFilter,
                                                             subjDnsNameFilter, eccCurveFilter, rsaKeyLenFilter,
                                                             hashAlgFilter, trustedCAIdFilter, unitDao, validator, conn);
        final boolean match = p.getValue();
        if (match) {
          final X509Cert softkeyCert = p.getKey();

          final Long userId = softSignUnit.getUserIdId();
          // Units without an owner cannot be linked to a person and are left out of the report
          // with a warning.
          if (null == userId) {
            Logger.warning("SoftSignUnit with ID " + softSignUnit.getId() + " skipped for the report since it does not have a userIdId.");
            continue;
          }
          final UserId userExample = new UserId();
          userExample.setId(userId);

          // Following the pattern the comment below names for Person, the variant with personId
          // set is removed from the example so the nested select on UserId yields the personId
          // column.
          final UserId userVariant = new UserId();
          userVariant.setPersonId(1L);
          userExample.remove(userVariant);
          userExample.setTableNameForNestedSelect("UserId");

          final Person searchPerson = new Person();
          try {
            // Condition code 12 ties personId to the nested UserId select; the error message calls
            // it an IN condition.
            searchPerson.addCondition("personId", 12, userExample);
          }
          catch (BoException e) {
            Logger.logException(e);
            throw new SecSignerException("Cannot set pattern IN condition for personId "
                                           + "to find SoftSignUnits for the certificate profile '"
                                           + certProfId + "' in org with ID '" + orgId
                                           + "': " + e.getMessage(), e);
          }

          // only these columns shall be selected
          final Person variantPerson = new Person();
          variantPerson.setLastName("");
          variantPerson.setFirstName("");
          variantPerson.setEmail("");
          variantPerson.setId(1L);
          searchPerson.remove(variantPerson);

          final List<Person> personList;
          try {
            personList = personDao.findByExample(searchPerson, conn);
          }
          catch (Exception e) {
            Logger.logException(e);
            throw new SecSignerException("Cannot retrieve the person details to find "
                                           + "SoftSignUnit " + softSignUnit.getId()
                                           + " for the certificate profile '"
                                           + certProfId + "' in org with ID '" + orgId
                                           + "': " + e.getMessage(), e);
          }
          final long numPersons = personList.size();
          // Exactly one person must belong to the owner; any other count aborts the whole report.
          if (1L != numPersons) {
            throw new SecSignerException(numPersons + " persons found for SoftSignUnit "
                                           + softSignUnit.getId()
                                           + " for the certificate profile '"
                                           + certProfId + "' in org with ID '" + orgId + "'.");
          }
          final Person person = personList.get(0);

          final StringBuilder sb2 = new StringBuilder();
          sb2.append("\"");
          // Fields are wrapped in double quotes and separated by semicolons; null names become
          // empty quoted fields.
          sb2.append(softSignUnit.getHolder());
          sb2.append("\";\"");
          if (null != person.getLastName()) {
            sb2.append(person.getLastName());
          }
          sb2.append("\";\"");
          if (null != person.getFirstName()) {
            sb2.append(person.getFirstName());
          }
          sb2.append("\";\"");
          sb2.append(person.getEmail());
          sb2.append("\";\"");

          final String procedureName = softSignUnit.getProcedureName();
          sb2.append((procedureName == null) ? "" : procedureName);

          sb2.append("\";");

          final ExtPersonData item = new ExtPersonData();
          item.setPersonId(person.getId());
          // The sixth column, headed Externe ID, is filled from the first extended person entry of
          // type 11; without such an entry it stays empty and unquoted.
          item.setPersonDataTypeId(11L);
          final List<ExtPersonData> persons;
          try {
            persons = extPersonDataDao.findByExample(item, conn);
          }
          catch (Exception e) {
            Logger.logException(e);
            throw new SecSignerException("Cannot retrieve the extended person details to "
                                           + "find SoftSignUnits for the certificate profile '"
                                           + certProfId + "' in org with ID '" + orgId
                                           + "': " + e.getMessage(), e);
          }
          if (!persons.isEmpty()) {
            sb2.append("\"");
            sb2.append(persons.get(0).getContent());
            sb2.append("\"");
          }

          sb2.append(";");
          // Validity and revocation dates are written as year-month-day.
          final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
          sb2.append(dateFormat.format(softSignUnit.getCertValidNotBefore()));
          sb2.append(";");
          sb2.append(dateFormat.format(softSignUnit.getCertValidNotAfter()));
          sb2.append(";");

          final Date revocationDate = findRevocationDate(softkeyCert.getSerialNumber().toString(10),
                                                         userId, conn);
          if (null != revocationDate) {
            sb2.append(dateFormat.format(revocationDate));
          }

          sb2.append(";");

          // The status column holds a translated text chosen by the unit's active flag.
          sb2.append(translate(softSignUnit.getActive().booleanValue() ? "10000247" : "10000245"));
          sb2.append("\r\n");
          rows.add(sb2.toString());

          numSoftkeys++;
        }
      }

      // A profile contributes a section only when at least one unit matched. Rows are sorted as
      // plain strings, so the order follows the quoted holder name first.
      if (numSoftkeys > 0) {
        sb.append(certProfName);
        sb.append("\r\n\r\n");
        rows.sort(null);
        for (String s : rows) {
          sb.append(s);
        }
        sb.append("\r\nNumber of softkeys: " + rows.size());
        sb.append("\r\n\r\n##############################\r\n\r\n");
      }
    }
    return numSoftkeys;
  }

  /**
   * Finds the revocation date of the certificate with the given decimal serial number among the
   * certificates linked to the given user, or returns null, which leaves the report cell empty.
   */
  private Date findRevocationDate(String serialNumber, Long userId, Connection conn)
          throws SecSignerException
  {
    // IF (ucert:hashCertificate BELONGS TO
    //     SELECT ucrtblong:hashCertificate
    //     FROM   UserCrtBelongsTo ucrtblong
    //     WHERE  ucrtblong:userIdId = ${userId}
    // ) SELECT ucert:revocationDate FROM UserCertificate ucert
    final UserCrtBelongsTo ucrtblong_sub = new UserCrtBelongsTo();
    ucrtblong_sub.setUserIdId(userId);
    // The nested select over UserCrtBelongsTo is limited to the user; the variant with
    // hashCertificate set is removed from it so it yields the hash column.
    ucrtblong_sub.setTableNameForNestedSelect("UserCrtBelongsTo");
    final UserCrtBelongsTo var_ucrtblong = new UserCrtBelongsTo();
    var_ucrtblong.setHashCertificate(1L);
    ucrtblong_sub.remove(var_ucrtblong);
    final UserCertificate ucert = new UserCertificate();
    ucert.setSerialNumber(serialNumber);
    try {
      // Code 12 ties hashCertificate to the nested select, which the error message calls an IN
      // condition.
      ucert.addCondition("hashCertificate", 12,
                                ucrtblong_sub);
    }
    catch (Exception e) {
      Logger.logException(e);
      throw new SecSignerException("Could not set the IN condition to select "
                                     + "the usercertificate for a softkey report: " + e.getMessage());
    }
    // As with the variants above, removing a variant with revocationDate set narrows the selected
    // columns; the date value itself is not a filter.
    final UserCertificate var_ucert = new UserCertificate();
    var_ucert.setRevocationDate(new Date());
    ucert.remove(var_ucert);

    final UserCertificateManager mngr = new UserCertificateManager(RequestContext.getInstance(),
                                                                   getIdentityProvider());
    List<UserCertificate> result;
    try {
      result = mngr.findByExample(ucert, conn);
    }
    catch (SQLException e) {
      Logger.logException(e);
      throw new SecSignerException("Could not select the "
                                     + "usercertificate for a softkey report: " + e.getMessage());
    }
    // Only the first matching certificate's date is used.
    if (!result.isEmpty()) {
      return result.get(0).getRevocationDate();
    }
    return null;
  }

  /**
   * Lists the soft sign units matching the request's filter criteria.
   *
   * @param ctx  Request context
   * @param conn Db connection
   * @return the matching soft sign units by ID
   * @throws java.sql.SQLException
   * @throws SecSignerException
   * @throws SecResultException
   */
  private Map<String, Object> listSoftSignUnits(RequestContext ctx, Connection conn)
          throws SQLException, SecSignerException, SecResultException
  {
    if (!session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList",
                                ctx, conn)) {
      throw new SecResultException("User '"
                                   + session.getUserDisplayName()
                                   + "' is not allowed to get list of soft sign units.", 403);
    }

    Logger.info("Get the list of SoftSignUnits.");
    // A secsignid parameter switches to the per-user list, which ignores all filters and paging
    // below.
    final String secSignId = getFirstParamValue("secsignid");
    if (!StringUtil.isNullOrEmpty(secSignId)) {
      return listUserSoftSignUnits(secSignId, ctx, conn);
    }

    // Always false here, so sorting always uses the sort column from the request.
    final boolean nonAccount = false;
    final Long certProfileFilter = getCertProfileFilter();

    final Boolean isCrtKUDigSig = getBooleanFilter("isCrtKUDigSig");
    final Boolean isCrtKUNonRep = getBooleanFilter("isCrtKUNonRep");
    final Boolean isCrtKUKeyEnc = getBooleanFilter("isCrtKUKeyEnc");
    final Boolean isCrtKUDataEnc = getBooleanFilter("isCrtKUDataEnc");
    final Boolean isCrtKUKeyAgr = getBooleanFilter("isCrtKUKeyAgr");
    final Boolean isCrtKUKeyCertSign = getBooleanFilter("isCrtKUKeyCertSign");
    final Boolean isCrtKUCrlSign = getBooleanFilter("isCrtKUCrlSign");
    final Boolean isCrtKUEncipherOnly = getBooleanFilter("isCrtKUEncipherOnly");
    final Boolean isCrtKUDecipherOnly = getBooleanFilter("isCrtKUDecipherOnly");

    final Boolean isCrtKUTspSign = getBooleanFilter("isCrtKUTspSign");
    final Boolean isCrtKUOcspSign = getBooleanFilter("isCrtKUOcspSign");
    final Boolean isCrtKUTslSign = getBooleanFilter("isCrtKUTslSign");
    final Boolean isCrtKUTlsClientAuth = getBooleanFilter("isCrtKUTlsClientAuth");
    final Boolean isCrtKUEmailSig = getBooleanFilter("isCrtKUEmailSig");

    final String subjCommonNameFilter = getFirstParamValue("subjCommonNameFilter");
    final String subjCountryFilter = getFirstParamValue("subjCountryFilter");
    final String subjStateFilter = getFirstParamValue("subjStateFilter");
    final String subjLocalityFilter = getFirstParamValue("subjLocalityFilter");
    final String subjStreetFilter = getFirstParamValue("subjStreetFilter");
    final String subjectZipCodeFilter = getFirstParamValue("subjectZipCodeFilter");
    final String subjOrgFilter = getFirstParamValue("subjOrgFilter");
    final String subjOrgUnitFilter = getFirstParamValue("subjOrgUnitFilter");
    final String subjEMailAddrFilter = getFirstParamValue("subjEMailAddrFilter");
    final String subjDnsNameFilter = getFirstParamValue("subjDnsNameFilter");

    final String eccCurveFilter = getFirstParamValue("eccCurveFilter");

    final String rsaKeyLenFilter = getFirstParamValue("rsaKeyLenFilter");

    final String hashAlgFilter = getFirstParamValue("hashAlgFilter");

    final Integer trustedCAIdFilter = getParamInt("trustedCAIdFilter");

    // certificate based filters require to parse every certificate
    final boolean certFiltered = !(null == isCrtKUDigSig && null == isCrtKUNonRep && null == isCrtKUKeyEnc
            && null == isCrtKUDataEnc && null == isCrtKUKeyAgr && null == isCrtKUKeyCertSign
            && null == isCrtKUCrlSign && null == isCrtKUEncipherOnly && null == isCrtKUDecipherOnly
            && null == isCrtKUTspSign && null == isCrtKUOcspSign && null == isCrtKUTslSign
            && null == isCrtKUTlsClientAuth && null == isCrtKUEmailSig
            && null == subjCommonNameFilter && null == subjCountryFilter && null == subjStateFilter
            && null == subjLocalityFilter && null == subjStreetFilter && null == subjectZipCodeFilter
            && null == subjOrgFilter && null == subjOrgUnitFilter && null == subjEMailAddrFilter
            && null == subjDnsNameFilter && null == eccCurveFilter && null == rsaKeyLenFilter
            && null == hashAlgFilter && null == trustedCAIdFilter);
    if (certFiltered) {
      Logger.verbose("The search might be slow because all certificates have to be parsed to check if they match some of the given search criteria.");
    }

    CertificateChainValidator validator = null;
    // The validator is only needed, and only created, for the trusted CA filter.
    if (null != trustedCAIdFilter) {
      try {
        validator = ctx.getCertificateValidator(conn).getChainValidator(getSessionOrgId(), conn);
      }
      catch (Exception e) {
        Logger.logException(e);
        throw new SecSignerException("Could not get a certificate chain validator to match "
                                             + "the trusted CA ID of the searched SoftSignUnits: " + e.getMessage());
      }
    }

    final SoftSignUnitIdProf searchCriteria = buildSearchCriteria(ctx, certProfileFilter,
                                                                  session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList",
                                                                                         ctx, conn),
                                                                  nonAccount,
                                                                  conn);
    searchCriteria.setOrgId(getSessionOrgId());

    // Without certificate filters the database returns at most start plus page length rows, for
    // example start 20 and page 10 fetch 30. With certificate filters there is no database limit,
    // because matches are only known after parsing, and the progress total falls back to 100.
    final Long startIndex = getResultListStartIndex();
    final Long maxLen = certFiltered ? null : getResultListMaxLen();
    final Long pageLen = getResultListMaxLen();
    if (null != maxLen) {
      long maxResults = maxLen;
      if (null != startIndex) {
        maxResults += startIndex;
      }
      searchCriteria.setMaxBoNr(maxResults);
      progressMax = maxResults;
    }
    else {
      progressMax = 100L;
    }
    // progress, progressMessage and canceled are inherited state reported and set while this
    // long-running request works.
    progress = 0L;
    progressMessage = "Query database for matching softkeys";
    searchCriteria.reset();

    final SoftSignUnitDao unitDao = new SoftSignUnitDao(ctx, getIdentityProvider());
    final SoftSignUnitIdProfDao unitDao2 = new SoftSignUnitIdProfDao(ctx, getIdentityProvider());
    final List<SoftSignUnitIdProf> unitList = unitDao2.findByExample(searchCriteria, conn);
    final long numFound = unitList.size();

    final Map<String, Object> units = new LinkedHashMap<>();
    progressMessage = "Query database for overall number of matching softkeys";
    long overallCount = 0L;
    if (numFound > 0L) {
      // With a database limit, the overall count comes from a separate count query without limit
      // or ordering; without one, the rows fetched are already all of them.
      if (null != maxLen) {
        searchCriteria.setMaxBoNr(0L);
        searchCriteria.setOrderBy(null);
        overallCount = unitDao2.countBo(searchCriteria, conn);
        Logger.trace("The query for softkeys has " + overallCount + " results but only the first " + maxLen
                             + " will be returned to the browser since the browser did not want the whole list.");
      }
      else {
        overallCount = numFound;
      }

      // firstIndex counts matching rows, not database rows, so with certificate filters the page
      // starts after that many matches.
      long firstIndex = 0L;
      if (null != startIndex) {
        firstIndex = startIndex;
      }

      try {
        long numMatching = 0L;
        long index = 0L;
        for (SoftSignUnitIdProf softSignUnit : unitList) {
          // A cancel request aborts between two units; the SecSignerException is rewrapped by the
          // catch below.
          if (canceled) {
            throw new SecSignerException("The retrieval of softkeys was canceled");
          }
          if (certFiltered
                  && !matchesFilters(softSignUnit, isCrtKUDigSig, isCrtKUNonRep, isCrtKUKeyEnc,
                                     isCrtKUDataEnc, isCrtKUKeyAgr, isCrtKUKeyCertSign,
                                     isCrtKUCrlSign, isCrtKUEncipherOnly,
                                     isCrtKUDecipherOnly, isCrtKUTspSign, isCrtKUOcspSign,
                                     isCrtKUTslSign, isCrtKUTlsClientAuth, isCrtKUEmailSig,
                                     subjCommonNameFilter, subjCountryFilter, subjStateFilter,
                                     subjLocalityFilter, subjStreetFilter, subjectZipCodeFilter,
                                     subjOrgFilter, subjOrgUnitFilter, subjEMailAddrFilter,
                                     subjDnsNameFilter, eccCurveFilter, rsaKeyLenFilter,
                                     hashAlgFilter, trustedCAIdFilter, unitDao, validator, conn).getValue()) {
            continue;
          }
          // A unit is added when its match index is at or after the start and the page is not yet
          // full. For example start 20 with page 10 adds the matches with index 20 to 29, and
          // later matches are still counted.
          if ((index >= firstIndex) && ((null == pageLen) || (numMatching < pageLen))) {
            final Map<String, Object> item = toDetailsMap(softSignUnit);
            units.put(softSignUnit.getId().toString(), item);
            numMatching += 1L;
            if (numMatching % 100L == 0L) {
              Logger.trace("So far " + numMatching + " softkeys match the query.");
            }
          }
          index += 1L;
        }
        Logger.trace("Overall " + numMatching + " softkeys match the query.");
        // With certificate filters the overall count is the number of matches counted in the loop,
        // replacing the database count.
        if (certFiltered) {
          overallCount = index;
        }
      }
      catch (Exception e) {
        Logger.logException(e);
        throw new SecSignerException("Failed to generate a REST response list for the matching softkeys found in the database: "
                                             + e.getMessage());
      }
    }

    // The counts are added only on request, as extra keys next to the unit entries;
    // resultListMaxLen is null when certificate filters were used.
    if (isResultCountRequested()) {
      units.put("overallResultCount", overallCount);
      units.put("resultListMaxLen", maxLen);
      units.put("resultListStartIndex", startIndex);
    }
    return units;
  }

  /**
   * Loads the stored certificate of one unit and checks it against every given filter, where a
   * null filter is skipped. Subject and SAN text filters are case-insensitive substring matches,
   * key usage flags must equal the filter, and the key and trusted CA filters compare exact
   * values. The first mismatch returns false; the parsed certificate is returned in both cases so
   * callers can reuse it.
   */
  private static Pair<X509Cert, Boolean> matchesFilters(SoftSignUnitIdProf softSignUnit,
                                                            Boolean isCrtKUDigSig, Boolean isCrtKUNonRep, Boolean isCrtKUKeyEnc,
                                                            Boolean isCrtKUDataEnc, Boolean isCrtKUKeyAgr,
                                                            Boolean isCrtKUKeyCertSign, Boolean isCrtKUCrlSign,
                                                            Boolean isCrtKUEncipherOnly, Boolean isCrtKUDecipherOnly,
                                                            Boolean isCrtKUTspSign, Boolean isCrtKUOcspSign,
                                                            Boolean isCrtKUTslSign, Boolean isCrtKUTlsClientAuth,
                                                            Boolean isCrtKUEmailSig,
                                                            String subjCommonNameFilter, String subjCountryFilter,
                                                            String subjStateFilter, String subjLocalityFilter,
                                                            String subjStreetFilter, String subjectZipCodeFilter,
                                                            String subjOrgFilter, String subjOrgUnitFilter,
                                                            String subjEMailAddrFilter, String subjDnsNameFilter,
                                                            String eccCurveFilter, String rsaKeyLenFilter,
                                                            String hashAlgFilter, Integer trustedCAIdFilter,
                                                            SoftSignUnitDao unitDao, CertificateChainValidator validator,
                                                            Connection conn)
          throws SecSignerException
  {
    final SoftSignUnit softSignUnitSub = new SoftSignUnit();
    softSignUnitSub.setCert(new byte[0]); // select only the certificate

    final SoftSignUnit softSignUnitVar = new SoftSignUnit();
    // The example selects only the certificate column, for the unit's ID; exactly one row must
    // come back.
    softSignUnitVar.remove(softSignUnitSub);
    softSignUnitVar.setId(softSignUnit.getId());
    final List<SoftSignUnit> softKeys;
    try {
      softKeys = unitDao.findByExample(softSignUnitVar, conn);
    }
    catch (SQLException e) {
      Logger.logException(e);
      throw new SecSignerException("Could not retrieve the SoftSignUnits to "
                                     + "generate a report from the database: " + e.getMessage());
    }
    long many = softKeys.size();
    if (1L != many) {
      throw new SecSignerException("The retrieval of softkey " + softSignUnit.getId()
                                     + " has returned " + many + " matches");
    }
    final X509Cert certEx;
    try {
      certEx = new X509Cert(softKeys.get(0).getCert());
    }
    catch (Exception e) {
      Logger.logException(e);
      throw new SecSignerException("Could not parse a SoftSignUnit to generate a report from the database: "
                                     + e.getMessage());
    }

    final DistinguishedName subject = certEx.getSubject();
    // A filter on a subject attribute the certificate lacks counts as a mismatch. For example,
    // filter "acme" matches organization "ACME Corp" but not a certificate without an
    // organization.
    if ((null != subjCommonNameFilter)
            && ((null == subject.getCommonName())
            || (!subject.getCommonName().toLowerCase().contains(subjCommonNameFilter.toLowerCase())))) {
      return new Pair<>(certEx, false);
    }

    if ((null != subjCountryFilter)
            && ((subject.getCountry() == null) || (!subject.getCountry().toLowerCase().contains(subjCountryFilter.toLowerCase())))) {
      return new Pair<>(certEx, false);
    }

    if ((null != subjStateFilter)
            && ((subject.getState() == null) || (!subject.getState().toLowerCase().contains(subjStateFilter.toLowerCase())))) {
      return new Pair<>(certEx, false);
    }

    if ((null != subjLocalityFilter)
            && ((subject.getLocality() == null) || (!subject.getLocality().toLowerCase().contains(subjLocalityFilter.toLowerCase())))) {
      return new Pair<>(certEx, false);
    }

    if ((null != subjStreetFilter)
            && ((subject.getStreet() == null) || (!subject.getStreet().toLowerCase().contains(subjStreetFilter.toLowerCase())))) {
      return new Pair<>(certEx, false);
    }
    if ((null != subjectZipCodeFilter)
            && ((subject.getPostalCode() == null) || (!subject.getPostalCode().toLowerCase().contains(subjectZipCodeFilter.toLowerCase())))) {
      return new Pair<>(certEx, false);
    }

    if ((null != subjOrgFilter)
            && ((subject.getOrganization() == null) || (!subject.getOrganization().toLowerCase().contains(subjOrgFilter.toLowerCase())))) {
      return new Pair<>(certEx, false);
    }

    if ((null != subjOrgUnitFilter)
            && ((subject.getOrganizationalUnit() == null) || (!subject.getOrganizationalUnit().toLowerCase().contains(subjOrgUnitFilter.toLowerCase())))) {
      return new Pair<>(certEx, false);
    }

    // The subjectAltName extension is read only when an e-mail or DNS filter is given; more than
    // one such extension aborts the search.
    if ((null != subjEMailAddrFilter) || (null != subjDnsNameFilter)) {
      String subjectAltName = null;
      String[] subjAltNamesArr = null;
      CertificateExtension[] sanExts = certEx.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.SUBJECT_ALT_NAME));
      if (null != sanExts) {
        if (1 != sanExts.length) {
          throw new SecSignerException("Found SoftSignUnit " + softSignUnit.getId()
                  + " contains several subjectAltName extensions.");
        }
        final CmpRegistrationInfo certExt = (CmpRegistrationInfo) sanExts[0];
        subjectAltName = certExt.getEmail();
        subjAltNamesArr = certExt.getDnsNames();
      }

      if ((null != subjEMailAddrFilter)
              && ((subjectAltName == null) || (!subjectAltName.toLowerCase().contains(subjEMailAddrFilter.toLowerCase())))) {
        return new Pair<>(certEx, false);
      }

      // The DNS filter matches when any single dNSName contains the filter text; no dNSNames means
      // no match.
      if (null != subjDnsNameFilter) {
        boolean match = false;
        if (null != subjAltNamesArr) {
          for (String dnsEntry : subjAltNamesArr) {
            if (dnsEntry.toLowerCase().contains(subjDnsNameFilter.toLowerCase())) {
              match = true;
              break;
            }
          }
        }

        if (!match) {
          return new Pair<>(certEx, false);
        }
      }
    }

    // All key usage flags default to false, so a TRUE filter excludes certificates without a
    // keyUsage extension and a FALSE filter accepts them.
    boolean digitalSignature, nonRepudiation, keyEncipherment,
            dataEncipherment, keyAgreement, keyCertSign,
            cRLSign, encipherOnly, decipherOnly;
    digitalSignature = nonRepudiation = keyEncipherment = dataEncipherment = keyAgreement
            = keyCertSign = cRLSign = encipherOnly = decipherOnly = false;
    CertificateExtension[] e = certEx.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.OID_KEY_USAGE));
    if (null != e) {
      if (1 != e.length) {
        throw new SecSignerException("Found SoftSignUnit " + softSignUnit.getId()
                + " contains several keyUsage extensions.");
      }
      KeyUsage certExt1 = (KeyUsage) e[0];
      digitalSignature = certExt1.isDigitalSignature();
      nonRepudiation = certExt1.isNonRepudiation();
      keyEncipherment = certExt1.isKeyEncipherment();
      dataEncipherment = certExt1.isDataEncipherment();
      keyAgreement = certExt1.isKeyAgreement();
      keyCertSign = certExt1.isKeyCertSign();
      cRLSign = certExt1.isCrlSign();
      encipherOnly = certExt1.isEncipherOnly();
      decipherOnly = certExt1.isDecipherOnly();
    }

    // The Boolean filter is unboxed against the primitive flag, so the comparison is by value.
    if ((null != isCrtKUDigSig)
            && (isCrtKUDigSig != digitalSignature)) {
      return new Pair<>(certEx, false);
    }
    if ((null != isCrtKUNonRep)
            && (isCrtKUNonRep != nonRepudiation)) {
      return new Pair<>(certEx, false);
    }
    if ((null != isCrtKUKeyEnc)
            && (isCrtKUKeyEnc != keyEncipherment)) {
      return new Pair<>(certEx, false);
    }
    if ((null != isCrtKUDataEnc)
            && (isCrtKUDataEnc != dataEncipherment)) {
      return new Pair<>(certEx, false);
    }
    if ((null != isCrtKUKeyAgr)
            && (isCrtKUKeyAgr != keyAgreement)) {
      return new Pair<>(certEx, false);
    }
    if ((null != isCrtKUKeyCertSign)
            && (isCrtKUKeyCertSign != keyCertSign)) {
      return new Pair<>(certEx, false);
    }
    if ((null != isCrtKUCrlSign)
            && (isCrtKUCrlSign != cRLSign)) {
      return new Pair<>(certEx, false);
    }
    if ((null != isCrtKUEncipherOnly)
            && (isCrtKUEncipherOnly != encipherOnly)) {
      return new Pair<>(certEx, false);
    }
    if ((null != isCrtKUDecipherOnly)
            && (isCrtKUDecipherOnly != decipherOnly)) {
      return new Pair<>(certEx, false);
    }

    // Extended key usages follow the same rule: an absent extension counts as all false, and more
    // than one extension aborts.
    boolean ocspSigning, timeStamping, tslSigning, clientAuth, emailProtection;
    ocspSigning = timeStamping = tslSigning = clientAuth = emailProtection = false;
    e = certEx.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.EXT_KEY_USAGE));
    if (null != e) {
      if (1 != e.length) {
        throw new SecSignerException("Found SoftSignUnit " + softSignUnit.getId()
                + " contains several extKeyUsage extensions.");
      }
      ExtendedKeyUsageExtension certExt2 = (ExtendedKeyUsageExtension) e[0];
      ocspSigning = certExt2.isOcspSigning();
      timeStamping = certExt2.isTimeStamping();
      tslSigning = certExt2.isTslSigning();
      clientAuth = certExt2.isClientAuth();
      emailProtection = certExt2.isEmailProtection();
    }

    if ((null != isCrtKUTspSign)
            && (isCrtKUTspSign != timeStamping)) {
      return new Pair<>(certEx, false);
    }
    if ((null != isCrtKUOcspSign)
            && (isCrtKUOcspSign != ocspSigning)) {
      return new Pair<>(certEx, false);
    }
    if ((null != isCrtKUTslSign)
            && (isCrtKUTslSign != tslSigning)) {
      return new Pair<>(certEx, false);
    }
    if ((null != isCrtKUTlsClientAuth)
            && (isCrtKUTlsClientAuth != clientAuth)) {
      return new Pair<>(certEx, false);
    }
    if ((null != isCrtKUEmailSig)
            && (isCrtKUEmailSig != emailProtection)) {
      return new Pair<>(certEx, false);
    }

    // The hash filter must equal the signature algorithm's dotted OID, ignoring case.
    if ((null != hashAlgFilter)
            && (!certEx.getSignatureAlgOid().toDotString().equalsIgnoreCase(hashAlgFilter))) {
      return new Pair<>(certEx, false);
    }

    // A certificate without an EC public key never matches a curve filter.
    if (null != eccCurveFilter) {
      final EcParameters eccParams = certEx.getEcPublicKey();
      if ((null == eccParams)
              || (!eccParams.getCurve().toString().equalsIgnoreCase(eccCurveFilter))) {
        return new Pair<>(certEx, false);
      }
    }

    if (null != rsaKeyLenFilter) {
      // The modulus length is taken in bytes and shifted into bits, so 256 bytes give 2048; zero,
      // as for a non-RSA key, never matches. The filter is "<2048", ">4096" or an exact bit count,
      // and a value that is none of these throws NumberFormatException.
      final int size = certEx.getRsaModulusLength() << 3;
      if (0 == size) {
        return new Pair<>(certEx, false);
      }
      if ("<2048".equalsIgnoreCase(rsaKeyLenFilter)) {
        if (size >= 2048) {
          return new Pair<>(certEx, false);
        }
      }
      else if (">4096".equalsIgnoreCase(rsaKeyLenFilter)) {
        if (size <= 4096) {
          return new Pair<>(certEx, false);
        }
      }
      else if (Integer.parseInt(rsaKeyLenFilter) != size) {
        return new Pair<>(certEx, false);
      }
    }

    if (null != trustedCAIdFilter) {
      // The chain is validated at the certificate's expiry time or now, whichever is earlier.
      Date now = certEx.getNotAfter();
      final Date now2 = new Date();
      if (now.after(now2)) { // validate an expired certificate at its expiry date
        now = now2;
      }
      final List<String> errors = new ArrayList<>();
      final List<String> crlUrls = new ArrayList<>();
      final List<CertificateBase> chain = new ArrayList<>();

      final boolean logErrors, checkKeyId, checkOcspStatus, failsafe;
      logErrors = checkKeyId = true;
      checkOcspStatus = failsafe = false;
      final CertificateBase ocspSigner = null;

      final int state = validator.validate(certEx, now,
                                           errors, crlUrls, chain, null,
                                           logErrors, checkKeyId, checkOcspStatus,
                                           null, failsafe);
      // A chain that does not validate cannot be matched to a CA and counts as a mismatch with a
      // warning.
      if (1 != state) {
        Logger.warning("Cannot match the trusteCaId of the certificate with SN="
                               + certEx.getSerialNumber().toString(10) + " issued by "
                               + certEx.getIssuer().getRdnString() + " since the certificate chain validation failed: "
                               + (errors.isEmpty() ? "" : errors.get(0)));
        return new Pair<>(certEx, false);
      }
      // Element 1 of the chain is taken as the issuer; a chain shorter than two elements never
      // matches, and otherwise the filter is compared with that element's getValidationTime value.
      final X509Cert uplink = (X509Cert) ((chain.size() < 2) ? null : chain.get(1));
      if ((null == uplink)
              || (null == uplink.getValidationTime())
              || (trustedCAIdFilter.intValue() != uplink.getValidationTime().intValue())) {
        return new Pair<>(certEx, false);
      }
    }

    return new Pair<>(certEx, true);
  }

  /**
   * Builds the database example for listing units from the request's active, validity, billing
   * year, holder and sort parameters. It always restricts units to active certificate profiles
   * that allow softkeys, and without includeAll further to the profiles the session user may
   * access. Errors raised inside the try, including the 400 and 403 SecResultExceptions, reach the
   * caller as SecSignerException.
   */
  private SoftSignUnitIdProf buildSearchCriteria(RequestContext ctx, Long certProfileId,
                                                 boolean includeAll, boolean nonAccount,
                                                 Connection conn)
          throws SecResultException, SecSignerException
  {
    Boolean isActive = null;
    final String isActive_s = getFirstParamValue("isActive");
    if (null != isActive_s) {
      try {
        isActive = Boolean.valueOf(isActive_s);
      }
      catch (NumberFormatException e) {
        throw new SecResultException("Could not parse the specified isActive "
                                           + "boolean to filter SoftSignUnits: " + e.getMessage(), 400);
      }
    }

    // Each of the four validity bounds is optional; an unparseable date is rejected with status
    // 400 naming its parameter.
    Date validNotBeforeBegin = null;
    final String validNotBeforeBeginStr = getFirstParamValue("certValidNotBeforeBegin");
    if (null != validNotBeforeBeginStr) {
      try {
        validNotBeforeBegin = parseDate(validNotBeforeBeginStr);
      }
      catch (ParseException e) {
        throw new SecResultException("Could not parse the specified certValidNotBeforeBegin "
                                           + "date to filter SoftSignUnits: " + e.getMessage(), 400);
      }
    }

    Date validNotBeforeEnd = null;
    final String validNotBeforeEndStr = getFirstParamValue("certValidNotBeforeEnd");
    if (null != validNotBeforeEndStr) {
      try {
        validNotBeforeEnd = parseDate(validNotBeforeEndStr);
      }
      catch (ParseException e) {
        throw new SecResultException("Could not parse the specified certValidNotBeforeEnd "
                                           + "date to filter SoftSignUnits: " + e.getMessage(), 400);
      }
    }

    Date validNotAfterBegin = null;
    final String validNotAfterBeginStr = getFirstParamValue("certValidNotAfterBegin");
    if (null != validNotAfterBeginStr) {
      try {
        validNotAfterBegin = parseDate(validNotAfterBeginStr);
      }
      catch (ParseException e) {
        throw new SecResultException("Could not parse the specified certValidNotAfterBegin "
                                           + "date to filter SoftSignUnits: " + e.getMessage(), 400);
      }
    }

    Date validNotAfterEnd = null;
    final String validNotAfterEndStr = getFirstParamValue("certValidNotAfterEnd");
    if (null != validNotAfterEndStr) {
      try {
        validNotAfterEnd = parseDate(validNotAfterEndStr);
      }
      catch (ParseException e) {
        throw new SecResultException("Could not parse the specified certValidNotAfterEnd "
                                           + "date to filter SoftSignUnits: " + e.getMessage(), 400);
      }
    }

    // the revocation dates are only validated, they are not used as filter yet
    final String revocationDateBeginStr = getFirstParamValue("certRevokedAtBegin");
    if (null != revocationDateBeginStr) {
      try {
        parseDate(revocationDateBeginStr);
      }
      catch (ParseException e) {
        throw new SecResultException("Could not parse the specified certRevokedAtBeginStr "
                                           + "date to filter SoftSignUnits: " + e.getMessage(), 400);
      }
    }
    final String revocationDateEndStr = getFirstParamValue("certRevokedAtEnd");
    if (null != revocationDateEndStr) {
      try {
        parseDate(revocationDateEndStr);
      }
      catch (ParseException e) {
        throw new SecResultException("Could not parse the specified certRevokedAtEndStr "
                                           + "date to filter SoftSignUnits: " + e.getMessage(), 400);
      }
    }

    // The billing year must be a whole number; it replaces any validity interval.
    Long billingYear = null;
    final String billingYearStr = getFirstParamValue("certBillingYear");
    if (null != billingYearStr) {
      try {
        billingYear = Long.valueOf(billingYearStr);
      }
      catch (NumberFormatException e) {
        throw new SecResultException("Could not parse the specified certBillingYear "
                                           + "integer to filter SoftSignUnits: " + e.getMessage(), 400);
      }
    }

    // orderBy2 defaults to the SoftSignUnitID column; getSortAsc receives true as its default for
    // every other column.
    final String orderBy2 = nonAccount ? null : getSortColumn("SoftSignUnitID");
    final boolean sortAscending = getSortAsc(!"SoftSignUnitID".equalsIgnoreCase(orderBy2));
    final SoftSignUnitIdProf utht = new SoftSignUnitIdProf();

    try {
      // Year Y gives the bounds January 1 of Y for certValidNotAfter and January 1 of Y+1 for
      // certValidNotBefore. Combining it with any validity bound is refused.
      if (null != billingYear) {
        utht.addCondition("certValidNotAfter", 7,
                          new GregorianCalendar(billingYear.intValue(), 0, 1).
                                  getTime());
        utht.addCondition("certValidNotBefore", 9,
                          new GregorianCalendar(billingYear.intValue() + 1, 0, 1).
                                  getTime());

        if (((null != validNotAfterEnd) || (null != validNotAfterBegin))
                || ((null != validNotBeforeEnd) || (null != validNotBeforeBegin))) {
          throw new SecResultException("You cannot specify a billing year and a validity interval "
                  + "at the same time because the billing year determines the validity interval.", 400);
        }
      }

      // Both ends of a bound give a range with code 10; only the end uses code 9 and only the
      // begin uses code 7, the same codes as the billing-year bounds.
      if (null != validNotBeforeEnd) {
        if (null != validNotBeforeBegin) {
          utht.addRange("certValidNotBefore", 10,
                        validNotBeforeBegin, validNotBeforeEnd);
        }
        else {
          utht.addCondition("certValidNotBefore", 9,
                            validNotBeforeEnd);
        }
      }
      else if (null != validNotBeforeBegin) {
        utht.addCondition("certValidNotBefore", 7,
                          validNotBeforeBegin);
      }

      if (null != validNotAfterEnd) {
        if (null != validNotAfterBegin) {
          utht.addRange("certValidNotAfter", 10,
                        validNotAfterBegin, validNotAfterEnd);
        }
        else {
          utht.addCondition("certValidNotAfter", 9,
                            validNotAfterEnd);
        }
      }
      else if (null != validNotAfterBegin) {
        utht.addCondition("certValidNotAfter", 7,
                          validNotAfterBegin);
      }

      if (isActive != null) {
        utht.setActive(isActive);
      }

      // only soft keys of active certificate profiles that allow softkeys
      final CertProfile certProfTX = new CertProfile();
      certProfTX.setActive(Boolean.TRUE);
      certProfTX.setAllowForSoftkeys(Boolean.TRUE);
      certProfTX.setTableNameForNestedSelect("CertProfile");
      final CertProfile certProfCV = new CertProfile();
      certProfCV.setId(Long.valueOf(0L));
      certProfTX.remove(certProfCV);
      final SoftSignUnitIdProf tokenTX = new SoftSignUnitIdProf();
      tokenTX.addCondition("certProfileId", 12, certProfTX);
      utht.save(tokenTX);

      // With includeAll the profile filter is applied directly; otherwise the accessible profiles
      // are narrowed first and the optional profile ID is added as a separate condition.
      if (includeAll) {
        final SoftSignUnit tokenTV = new SoftSignUnit();
        tokenTV.setUpdateNullAttributes(new String[]{ "CertProfileId" });
        tokenTX.addLink(tokenTV);

        if (null != certProfileId) {
          utht.setCertProfileId(certProfileId);
        }
      }
      else {
        // Without a user ID the accessible profiles cannot be determined, so the list is refused.
        final Long userId = getSessionUserIdId();
        if (null == userId) {
          throw new SecResultException("Cannot build the list of soft sign units "
                  + "since the current session has no userId.", 403);
        }

        // restrict to the certificate profiles the user has access to
        certProfTX.addCondition("certprofileid", 12,
                                CertProfileDao.buildCertProfileQuery(userId,
                                                                       getSessionOrgId(),
                                                                       conn));
        if (null != certProfileId) {
          final SoftSignUnit tokenTC = new SoftSignUnit();
          tokenTC.setCertProfileId(certProfileId);
          utht.save(tokenTC);
        }
      }

      // The holder filter is lowercased and wrapped in percent signs, so "Ann" gives "%ann%".
      final String holder = getFirstParamValue("name");
      if (StringUtil.isNotEmpty(holder)) {
        utht.addWhereFunctionPattern("holder", 23);
        utht.addCondition("holder", 5,
                          '%' + holder.toLowerCase() + '%');
      }

      if (null != orderBy2) {
        utht.setOrderBy(orderBy2 + " " + (sortAscending ? "ASC" : "DESC"));
      }
      return utht;
    }
    catch (Exception e) {
      Logger.logException(e);
      throw new SecSignerException("Could not assemble the SQL selection to "
                                     + "build the filtered list of SoftSignUnits: " + e.getMessage());
    }
  }

  /**
   * Reads the optional certificate profile filter. Unlike cert_profile elsewhere, Long.valueOf is
   * used, so "0x1F" is rejected with status 400 here.
   */
  private Long getCertProfileFilter()
          throws SecResultException
  {
    final String certProfileIdStr = getFirstParamValue("cert_profile_filter");
    if (null != certProfileIdStr) {
      try {
        return Long.valueOf(certProfileIdStr);
      }
      catch (NumberFormatException e) {
        throw new SecResultException("Could not parse the specified cert_profile_filter "
                                           + "integer to filter SoftSignUnits: " + e.getMessage(), 400);
      }
    }
    return null;
  }

  /**
   * Reads an optional boolean filter. A missing parameter means no filter; "true" in any case
   * gives TRUE and every other value, such as "yes", gives FALSE.
   */
  private Boolean getBooleanFilter(String param)
          throws SecResultException
  {
    final String result = getFirstParamValue(param);
    if (null != result) {
      try {
        return Boolean.valueOf(result);
      }
      catch (NumberFormatException e) {
        throw new SecResultException("Could not parse the specified " + param
                                           + " boolean to filter softkeys: " + e.getMessage(), 400);
      }
    }
    return null;
  }

  /**
   * Returns the organisation's assignment of units to signing roles, adding each role's unit under
   * its own key. No assignment yields an empty map; the complete-list permission is required.
   */
  private Map<String, Object> getActiveSignUnits(RequestContext ctx, Connection conn)
          throws SQLException, SecSignerException, SecResultException
  {
    if (!session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList",
                                ctx, conn)) {
      throw new SecResultException("User '"
                                   + session.getUserDisplayName()
                                   + "' is not allowed to get list of soft sign units.", 403);
    }

    final ActiveSoftSignDao activeSoftSignDao = new ActiveSoftSignDao(ctx, getIdentityProvider());
    final ActiveSoftSign activeSoftSign = activeSoftSignDao.findActiveSignUnits(getSessionOrgId(),
                                                                                conn);
    Map<String, Object> jsonMap = new HashMap<>();
    if (activeSoftSign != null) {
      jsonMap = toMap(activeSoftSign);
      jsonMap.put("tl-signunit", activeSoftSign.getTrustListSignUnit());
      jsonMap.put("ocsp-signunit", activeSoftSign.getOcspSignUnit());
      jsonMap.put("crl-signunit", activeSoftSign.getCrlSignUnit());
      jsonMap.put("tsp-signunit", activeSoftSign.getTimestampSignUnit());
      jsonMap.put("root-signunit", activeSoftSign.getRootSignUnit());
      jsonMap.put("cert-export-zip-signunit", activeSoftSign.getCertExportSignUnit());
    }
    return jsonMap;
  }

  /**
   * Adds the seals linked to the session user's groups under linkedseals in the existing result
   * map. No permission is checked here; a user without groups or without linked seals leaves
   * result unchanged.
   */
  private void addLinkedSeals(RequestContext ctx, Connection conn)
          throws SecSignerException
  {
    final SoftSignUserGrpDao userGrpDao = new SoftSignUserGrpDao(ctx, null);
    final Long sessionUserId = getSessionUserIdId();

    final List<Long> sessionUsersUserGroupIds = DirectoryServiceManager.create(session, getSessionOrgId())
            .enableAllServices().getGroupIdsForUser(sessionUserId, conn, false);
    if ((sessionUsersUserGroupIds == null) || (sessionUsersUserGroupIds.isEmpty())) {
      return;
    }

    final Map linkedSeals = userGrpDao.getLinkedSealsForGroups(sessionUsersUserGroupIds, ctx, conn);
    if (linkedSeals.isEmpty()) {
      return;
    }

    this.result.put("linkedseals", linkedSeals);
  }

  /**
   * Lists the active units of one account. The caller's own identity, compared case-insensitively,
   * or the list permission grants access. A failed database read is only logged and yields an
   * empty map, and inactive units are skipped.
   */
  private Map<String, Object> listUserSoftSignUnits(String secSignId, RequestContext ctx,
                                                    Connection conn)
          throws SecResultException
  {
    if (secSignId.equalsIgnoreCase(this.session.getUserIdentity()) || session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList",
                                                                                             ctx, conn)) {
      Logger.info("Get all available signunits for user '" + secSignId + "'.");
      final Map<String, Object> units = new HashMap<>();
      final SecSignID sid = getSecSignId(secSignId, ctx, conn);
      final SoftSignUnitDao unitDao = new SoftSignUnitDao(ctx, null);
      List<SoftSignUnit> l = null;
      try {
        l = unitDao.findSoftSignUnits(false,
                                      sid.getUserIdId(),
                                      null,
                                      getSessionOrgId(),
                                      true,
                                      true,
                                      null,
                                      conn);
      }
      catch (Exception e) {
        Logger.logException(e);
        Logger.logError("Could not read the available SoftSignUnits of SecSign ID " + secSignId + " from the database: " + e.getMessage());
      }
      if (l != null) {
        for (SoftSignUnit softSignUnit : l) {
          // available: have active flag
          if (softSignUnit.getActive()) {
            Logger.trace("Add signunit with ID '" + softSignUnit.getId() + "' because it is available.");
            final Map<String, Object> item = toMap(softSignUnit, true);
            units.put(String.valueOf(softSignUnit.getId()), item);
          }
          else {
            Logger.trace("Skip signunit with ID '"
                    + softSignUnit.getId()
                    + "' because it is not active and therefore it is not available.");
          }
        }
      }
      return units;
    }
    else {
      throw new SecResultException("User '" + session.getUserDisplayName()
                                   + "' is not allowed to get list of accessible soft sign units.", 403);
    }
  }

  /**
   * Parses a PEM certificate request without issuing anything and returns its details for the
   * client. The subject and key data are copied into a CertProfile used only as a carrier, and
   * items the profile cannot express are returned as comma-separated OID lists. The request's
   * signature must verify and its signature algorithm must match exactly one known algorithm,
   * otherwise status 400.
   */
  private Map<String, Object> parseCsrDetails(String p10, Connection conn)
          throws SecResultException
  {
    if (null == p10) {
      throw new SecResultException("The uploaded certificate signing request to parse is null.", 400);
    }

    final DocumentContent[] parsed;
    try {
      parsed = PemUtils.parsePem(p10.getBytes(StandardCharsets.UTF_8));
    }
    catch (ParseException e) {
      Logger.logException(e);
      throw new SecResultException("Could not PEM decode the uploaded certification request to get details about: "
                                   + e.getMessage(), 400);
    }
    if (null == parsed) {
      throw new SecResultException("Could not decode the PEM encoded certification request to get details about.", 400);
    }

    // Only the first PEM block is parsed.
    final byte[] der = parsed[0].getContent();
    final CertificationRequest req;
    try {
      req = new CertificationRequest(der);
      if (!req.verifySignature()) {
        throw new ParseException("The signature of the uploaded uploaded certification request to get details about could not be verified.", 0);
      }
    }
    catch (Exception e) {
      Logger.logException(e);
      throw new SecResultException("Could not parse the uploaded certification "
                                           + "request to get details about: " + e.getMessage(), 400);
    }

    final CertProfile certProf = new CertProfile();
    final DistinguishedName subj = req.getSubject();
    certProf.setCommonNameVal(subj.getCommonName());
    certProf.setGivenNameVal(subj.getGivenName());
    certProf.setSurNameVal(subj.getSurname());
    certProf.setTitleVal(subj.getTitle());
    certProf.setCountryNameVal(subj.getCountry());
    certProf.setStateOrProvinceVal(subj.getState());
    certProf.setLocalityNameVal(subj.getLocality());
    certProf.setStreetAddressVal(subj.getStreet());
    certProf.setPostalCodeVal(subj.getPostalCode());
    certProf.setOrgNameVal(subj.getOrganization());
    certProf.setOrgUnitNameVal(subj.getOrganizationalUnit());
    certProf.setSanRfc822NameVal(subj.getEmailAddress());

    certProf.setRestrictionVal(null == req.getRestriction() ? null
                                 : req.getRestriction().getText());
    // Only the first byte of the key usage flags is kept, masked to its unsigned value.
    certProf.setKeyUsage(null == req.getKeyUsage() ? null
                           : Long.valueOf(req.getKeyUsage().getFlags()[0] & 0xff));
    // The key size is set only when a public exponent exists, that is only for RSA keys.
    certProf.setRsaKeyBits(null == req.getPublicExponent() ? null
                        : Long.valueOf(req.getKeySize()));
    certProf.setEccCurveOid(req.getCurveName());

    final String hashAlgOid = req.getSignatureAlgorithm();
    final CryptoAlg ex = new CryptoAlg();
    final List<CryptoAlg> algs;
    ex.setOid(hashAlgOid);
    try {
      algs = new CryptoAlgStore(RequestContext.getInstance(), getIdentityProvider()).findByExample(ex, conn);
    }
    catch (SQLException e) {
      Logger.logException(e);
      throw new SecResultException("Could not look up the certification request's hash algorithm " + hashAlgOid
              + " in the database: " + e.getMessage(), 400);
    }
    if (1 != algs.size()) {
      throw new SecResultException("The certification request contains the unknown hash algorithm " + hashAlgOid,
                                   400);
    }
    certProf.setHashAlgId(algs.get(0).getId());

    final Map<String, Object> result = new HashMap<>();
    final CmpRegistrationInfo subjAltNames = req.getSubjectAltName();
    final String[] dnsNames =
                   null == subjAltNames ? null : subjAltNames.getDnsNames();
    if (null != dnsNames) {
      // Each dNSName is returned under csr_subject_dns_name with its index, the same numbering the
      // creation request reads.
      for (int i = 0; i < dnsNames.length; i++) {
        final String altName = dnsNames[i];
        result.put("csr_subject_dns_name" + i, altName);
      }
    }
    if (null != subjAltNames) {
      // The SAN e-mail, when a SAN exists, replaces the subject e-mail set above.
      certProf.setSanRfc822NameVal(subjAltNames.getEmail());
      certProf.setUsrPrincipalNameVal(subjAltNames.getMsPrincipalName());
    }

    final StringBuilder sb = new StringBuilder();
    final List<CertificateExtension> exts = req.getUnsupportedExtensions();
    if (null != exts) {
      for (CertificateExtension ext : exts) {
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append(ext.getOid().toDotString());
      }
    }
    result.put("csr_unsupported_cert_exts", sb.toString());

    sb.setLength(0);
    final List<CmsAttribute> atts = req.getUnsupportedAttributes();
    if (null != atts) {
      for (CmsAttribute cmsAtt : atts) {
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append(cmsAtt.getAttributeType().toDotString());
      }
    }
    result.put("csr_unsupported_attribs", sb.toString());

    sb.setLength(0);
    final List<CrtProfExtKeyUsg> ekus = new ArrayList<>();
    final ExtendedKeyUsageExtension eku = req.getExtendedKeyUsage();
    // Each recognised purpose flag adds the dotted form of its OID constant to the profile's
    // extended key usages.
    if (null != eku) {
      if (eku.isOcspSigning()) {
        final CrtProfExtKeyUsg usg = new CrtProfExtKeyUsg();
        usg.setOid(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_3_9).toDotString());
        ekus.add(usg);
      }
      if (eku.isTimeStamping()) {
        final CrtProfExtKeyUsg usg = new CrtProfExtKeyUsg();
        usg.setOid(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_3_8).toDotString());
        ekus.add(usg);
      }
      if (eku.isTslSigning()) {
        final CrtProfExtKeyUsg usg = new CrtProfExtKeyUsg();
        usg.setOid(ObjectIdentifier.fromDer(ObjectIdentifier.OID_0_4_0_2231_3_0).toDotString());
        ekus.add(usg);
      }
      if (eku.isClientAuth()) {
        final CrtProfExtKeyUsg usg = new CrtProfExtKeyUsg();
        usg.setOid(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_3_2).toDotString());
        ekus.add(usg);
      }
      if (eku.isServerAuth()) {
        final CrtProfExtKeyUsg usg = new CrtProfExtKeyUsg();
        usg.setOid(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_3_1).toDotString());
        ekus.add(usg);
      }
      if (eku.isEmailProtection()) {
        final CrtProfExtKeyUsg usg = new CrtProfExtKeyUsg();
        usg.setOid(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_3_4).toDotString());
        ekus.add(usg);
      }
      if (eku.isIpsecEndSystem()) {
        final CrtProfExtKeyUsg usg = new CrtProfExtKeyUsg();
        usg.setOid(ObjectIdentifier.fromDer(ObjectIdentifier.IPSEC_END_SYSTEM).toDotString());
        ekus.add(usg);
      }
      if (eku.isIpsecUser()) {
        final CrtProfExtKeyUsg usg = new CrtProfExtKeyUsg();
        usg.setOid(ObjectIdentifier.fromDer(ObjectIdentifier.IPSEC_USER).toDotString());
        ekus.add(usg);
      }
      if (eku.isAnyExtendedKeyUsage()) {
        final CrtProfExtKeyUsg usg = new CrtProfExtKeyUsg();
        usg.setOid(ObjectIdentifier.fromDer(ObjectIdentifier.ANY_EXTENDED_KEY_USAGE).toDotString());
        ekus.add(usg);
      }
      if (eku.isSmartcardLogon()) {
        final CrtProfExtKeyUsg usg = new CrtProfExtKeyUsg();
        usg.setOid(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_4_1_311_20_2_2).toDotString());
        ekus.add(usg);
      }

      // key purposes that are not supported
      final List<ObjectIdentifier> purposeOids = eku.getPurposeOids();
      if ((null != purposeOids) && (!purposeOids.isEmpty())) {
        for (ObjectIdentifier oid : purposeOids) {
          if (sb.length() > 0) {
            sb.append(", ");
          }
          sb.append(oid.toDotString());
        }
      }
    }

    result.put("csrdetails", toMap(certProf, ekus));
    result.put("csr_eku_unsupported", sb.toString());

    return result;
  }

  /**
   * Revokes a unit's certificate at the CA named in its certificate profile, passing the serial
   * number and reason code. A unit without a profile ID or a profile without a CA configuration
   * name is skipped with a log entry, while missing, duplicate or unparseable data is reported as
   * status 500.
   */
  private void revokeAtWindowsCa(Long unitId, int reason,
                                 RequestContext ctx, Connection conn)
          throws SecResultException, SecSignerException
  {
    getSecSignIdManager();

    final CertProfileDao query = new CertProfileDao(ctx, getIdentityProvider());
    final SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao(ctx, getIdentityProvider());
    final SoftSignUnit softSignUnitEx;
    softSignUnitEx = new SoftSignUnit();
    softSignUnitEx.setId(unitId);
    final List<SoftSignUnit> units;
    try {
      units = softSignUnitDao.findByExample(softSignUnitEx, conn);
    }
    catch (Exception e) {
      Logger.logException(e);
      throw new SecResultException("Could not query the certificates on SoftSignUnit "
                                           + unitId + " from the database for revocation: "
                                           + e.getMessage(), 500, e);
    }
    final int numUnits = units.size();
    if (1 != numUnits) {
      throw new SecResultException("Found " + numUnits + " certificates on SoftSignUnit " + unitId
              + " in the database instead of 1. Hence, cannot revoke the certificate.", 500);
    }
    final SoftSignUnit unit = units.get(0);
    final Long certProfileId = unit.getCertProfileId();
    if (null == certProfileId) {
      Logger.warning("Cannot determine whether the certificate of the SoftSignUnit with ID "
                             + unitId + " should be revoke at the Windows CA "
                             + "too since the certificate profile ID has not been stored in the database.");
      return;
    }

    final CertProfile certProfEx = new CertProfile();
    certProfEx.setId(certProfileId);

    final List<CertProfile> certProfiles;
    try {
      certProfiles = query.findByExample(certProfEx, conn);
    }
    catch (Exception e) {
      Logger.logException(e);
      throw new SecResultException("Could not query the certificate profile "
                                           + certProfileId + " from the database to "
                                           + "revoke the certificate of the SoftSignUnit with ID "
                                           + unitId + " at a Windows CA: " + e.getMessage(), 500, e);
    }

    final int numCertProfiles = certProfiles.size();
    if (1 != numCertProfiles) {
      throw new SecResultException("Found " + numCertProfiles
                                           + " certificate profiles with ID " + certProfileId
                                           + " in the database to "
                                           + "revoke the certificate of the SoftSignUnit with ID "
                                           + unitId + " at a Windows CA instead of 1.", 500);
    }
    final CertProfile certProfile = certProfiles.get(0);
    final String windowsCaIdentifier = certProfile.getWinCaConfigName();
    if (null == windowsCaIdentifier) {
      Logger.verbose("The certificate of the SoftSignUnit with ID " + unitId + " has "
              + "no reference to a Windows CA in its certificate profile with ID "
              + certProfileId + ". Therefore it will not be revoked at a Windows CA too.");
      return;
    }

    final X509Cert cert;
    try {
      cert = new X509Cert(unit.getCert());
    }
    catch (Exception e) {
      Logger.logException(e);
      throw new SecResultException("Could not parse the certificate of "
                                           + "the SoftSignUnit " + unitId + " to revoke it at a Windows CA: " + e.getMessage(),
                                   500, e);
    }
    Logger.info("Will revoke the SoftSignUnit's (" + unitId + ") certificate of " + cert.getSubjectShortName()
                        + " with SN=" + cert.getSerialNumber() + " at a Windows CA.");
    WindowsCa.revoke(cert.getSerialNumber(), windowsCaIdentifier, reason);
  }

  /**
   * The details map from getSoftSignUnitDetails is told apart from a list by the authpwdisinitial
   * key.
   */
  @Override
  public StringBuilder createHtml()
  {
    if (this.result.containsKey("authpwdisinitial")) {
      return buildDetailsPage();
    }
    else {
      return buildListPage();
    }
  }

  /**
   * GET, POST and DELETE are accepted, matching the three handlers above.
   */
  @Override
  protected Set<Integer> allowedMethods()
  {
    return methodsGetPostDelete;
  }

  /**
   * Builds a SoftSignUnit from the update parameters. With all set, each missing certowneremail or
   * procedurename is named in nullAttributes so the caller can clear those columns. cert_profile
   * is parsed with Long.decode when not empty and otherwise left unset.
   */
  private SoftSignUnit createSoftSignUnitFromRequest(boolean all,
                                                     List<String> nullAttributes)
          throws SecResultException
  {
    Objects.requireNonNull(nullAttributes,
                           "createSoftSignUnitFromRequestData() nullAttributes is null.");

    final SoftSignUnit unit = new SoftSignUnit();

    final String certOwnerEmail = getFirstParamValue("certowneremail");
    if (all && (null == certOwnerEmail)) {
      nullAttributes.add("certowneremail");
    }
    unit.setCertOwnerEmail(certOwnerEmail);

    final String procedureName = getFirstParamValue("procedurename");
    if (all && (null == procedureName)) {
      nullAttributes.add("procedureName");
    }
    unit.setProcedureName(procedureName);

    final String certProfileId_s = getFirstParamValue("cert_profile");
    if (StringUtil.isNotEmpty(certProfileId_s)) {
      final Long certProfileId;
      try {
        certProfileId = Long.decode(certProfileId_s);
      }
      catch (Exception e) {
        Logger.logException(e);
        throw new SecResultException("cert_profile '" + certProfileId_s + "' in update-soft-sign-unit request is no integer: "
                                       + e.getMessage(), 400);
      }
      unit.setCertProfileId(certProfileId);
    }

    return unit;
  }

  /**
   * Renders the result list with the softsignunit template and fills %hsmactive% with whether an
   * HSM partition label is configured.
   */
  private StringBuilder buildListPage()
  {
    StringBuilder sb = renderMapListView(this.result, "softsignunit", true);
    Map<String, String> replaceMap = new HashMap<>();
    replaceMap.put("%hsmactive%", String.valueOf(RequestContext.getInstance().getSettings().getHsmPartitionLabel() != null));
    // replace
    return StringUtil.replaceKeysEscaped(sb, replaceMap);
  }

  /**
   * Renders one template entry per certificate with its text form and PEM encoding. A certificate
   * that fails to parse is logged and leaves its placeholders null; %hascertificate% becomes true
   * once any certificate produced text.
   */
  private StringBuilder buildCertificateList(Collection<UserCertificate> certificates)
  {
    String eRowPattern = "pattern/pattern_details_cert_item.html";
    StringBuilder sb = getPatternText(eRowPattern);

    boolean hasCertificate = false;
    StringBuilder certContent = new StringBuilder();
    if (!CollectionUtils.isEmpty(certificates)) {
      for (UserCertificate userCertificate : certificates) {
        String tRowPattern = "pattern/pattern_details_cert_item_entry.html";
        StringBuilder sbt = getPatternText(tRowPattern);

        String certValue = null;
        String pemCert = null;
        byte[] tcert = userCertificate.getCertificate();
        try {
          if (tcert != null) {
            certValue = new X509Cert(tcert).toString();
            pemCert = PemUtils.encodePem(tcert);
          }
        }
        catch (ParseException | IOException ex) {
          Logger.logExceptionWithMessage(ex, "Cannot parse certificate: " + ex.getMessage());
        }

        hasCertificate |= StringUtil.isNotEmpty(certValue);

        Map<String, String> replaceTMap = new HashMap<>();
        replaceTMap.put("%certificate%", certValue);
        replaceTMap.put("%pemcertificate%", pemCert);
        StringUtil.replaceKeysEscaped(sbt, replaceTMap);

        certContent.append(sbt);
      }
    }
    Map<String, String> keyUsage = new HashMap<>();
    keyUsage.put("%hascertificate%", String.valueOf(hasCertificate));
    keyUsage.put("%certificate-list%", certContent.toString());
    StringUtil.replaceKeysWithFlag(sb, keyUsage, false);
    return sb;
  }

  /**
   * Renders the details page from a copy of result, so the result map itself is not changed. The
   * certificate list is appended first and the fields are substituted escaped; the rendered
   * history is then substituted in a second pass with replaceKeysWithFlag.
   */
  private StringBuilder buildDetailsPage()
  {
    StringBuilder sbtRow = getPatternText("pattern/pattern_softsignunit_details.html");
    Map settings2 = new HashMap<String, Object>(this.result);

    // generate pattern_details_cert_item
    byte[] cert = (byte[]) this.result.get("certificate");
    UserCertificate certificate = new UserCertificate();
    certificate.setCertificate(cert);
    sbtRow.append(buildCertificateList(CollectionUtils.listOf(new UserCertificate[]{ certificate })));

    // replace settings
    StringUtil.replaceKeysEscaped(sbtRow, settings2);

    settings2.put("%softsignunithistory%",
                  PatternHtmlBuilder.renderSoftsignUnitHistory(this, (Map) this.result.get("softsignunithistory")).toString());
    StringUtil.replaceKeysWithFlag(sbtRow, settings2, false);
    return sbtRow;
  }
}
