/*
 * Manages the server's user accounts (UserId rows). It creates them together with certificates,
 * person data, an initial status and default group membership, and it replaces or removes their
 * certificates. It also searches them by person, contact, extended, status and certificate
 * criteria, checks group-based process access and login status, and deletes them with their
 * dependent rows. Public methods work on a Connection passed in by the caller and build helper
 * DAOs from the inherited context and session, so writes made through that connection share the
 * caller's transaction; insertUser opens a second connection only to log and commit a failure
 * event. Creation runs prepareInsertUser, then insertUserWithCertificates, insertPersonData,
 * insertUserId and assignToDefaultGroup. Country and person-data-type lookups are cached per
 * service instance in the map fields on first use.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchDocument;
import welroren.archive.bo.ArchPortfolio;
import welroren.bo.AlertAdmin;
import welroren.bo.Contact;
import welroren.bo.ContactType;
import welroren.bo.Country;
import welroren.bo.Org;
import welroren.bo.Schedule;
import welroren.bo.SecSignature;
import welroren.ca.certmanage.bo.SmartcardUserCrt;
import welroren.mobile.bo.BBSExportHstry;
import welroren.mobile.bo.PluginReg;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.ReqCreateAccount;
import welroren.pintan.bo.ResCreateAccount;
import welroren.pintan.bo.ResPINAuthentication;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.EmailSignUserId;
import welroren.secpki.bo.IdentVerifyHstry;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.SecPKIAdmin;
import welroren.secpki.bo.SmsHistory;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.bo.TLSSession;
import welroren.secpki.bo.TimestampQuota;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileShadow;
import welroren.user.bo.Person;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.SoftKeyCACert;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserReminder;
import welroren.user.bo.UserRole;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusHistory;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflAccess;
import welroren.workflow.bo.WorkflAdmin;
import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflNotesHistory;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfMetaData;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowManager;

public class UserIdService extends BaseDao<UserId>
{
    /**
     * Cache from PersonDataType description to type ID, built on the first getPersonDataTypeId
     * call. It stays null while the type table is empty, so the query is repeated on every call
     * until rows exist.
     */
    private Map<String, Long> personDataTypeIdsByDescription;
    /**
     * The three country caches are filled together on the first getCountryId call. Each is keyed
     * by a different Country column (name, shortName2, shortName3) and maps to the same country
     * ID. The instance is the cache scope, so a new service instance loads them again.
     */
    private Map<String, Long> countryIdsByName;
    private Map<String, Long> countryIdsByShortName2;
    private Map<String, Long> countryIdsByShortName3;
    public static final Long UNSET_ID = -2L;

    /**
     * Hands the request context and DAO configuration to BaseDao, which provides the context and
     * session fields that every helper DAO in this class is built from.
     */
    public UserIdService(RequestContext context, DaoConfig certificateStore)
    {
        super(context, certificateStore);
    }

    /**
     * Supplies BaseDao with a new, empty instance of the managed UserId type.
     */
    @Override
    protected UserId createBo()
    {
        return new UserId();
    }

    /**
     * Inserts a user row, links its certificates, creates its initial status, adds it to the
     * organization's default group and may send an activation mail. The licence check runs first,
     * so no row is written when the limit is already exceeded. For each certificate the ID is
     * computed from its content. If no certificate with that ID is stored yet, it is registered
     * for the new user; otherwise only a UserCrtBelongsTo link is added, so one stored certificate
     * can belong to several users.
     */
    private final void insertUserId(UserId newUserId, Long orgId, boolean checkCertValidity,
                                    long initUserStatus, String certUserIdValue, Connection conn)
            throws SQLException, SecSignerException, BoException, AttributeNotFoundException,
            DisallowedAttributeException {
        checkLicenceLimit(conn);
        insert((BusinessObject) newUserId, conn);
        // The ID generated by the insert is read back here; every later row of this method refers
        // to it.
        Long newUserIdId = newUserId.getId();
        Person person = newUserId.getPerson();
        // The email only feeds the activation mail at the end; it is null when the user has no
        // person.
        String email = null == person ? null : person.getEmail();
        UserCertificateManager cm = new UserCertificateManager(context, session);
        UserCrtBelongsToDao ubDao = new UserCrtBelongsToDao(context, session);
        UserCertificate certificates[] = newUserId.getUserCertificates();
        // A null certificate array counts as zero certificates, so a user without certificates is
        // still inserted and gets its status and group.
        int certCount = null == certificates ? 0 : certificates.length;
        for (int i = 0; i < certCount; i++) {
            UserCertificate certAdd = certificates[i];
            // The certificate ID is computed before the lookup, because the example below
            // identifies the stored certificate only by that ID.
            PemUtils.computeCertificateId(certAdd);
            UserCertificate myCert = new UserCertificate();
            myCert.setId(certAdd.getId());
            List userCerts = cm.findByExample(myCert, conn);

            // An empty result means the certificate is new and must be registered as a whole; a
            // hit only needs the link in the else branch.
            if (userCerts.isEmpty()) {
                // The owner is set before registration, and checkCertValidity is passed on so the
                // certificate manager decides whether to check the certificate.
                certAdd.setUserIdId(newUserIdId);
                cm.registerUserCertificate(certAdd, checkCertValidity, conn);
            } else {
                // The certificate is already stored, only link it to the new user.
                UserCrtBelongsTo userCrtBelongsTo = new UserCrtBelongsTo();
                userCrtBelongsTo.setUserIdId(newUserIdId);
                userCrtBelongsTo.setHashCertificate(certAdd.getHashCertificate());
                userCrtBelongsTo.setOrgId(orgId);
                // A new link always starts with informCount 0, here and in updateCertificate.
                userCrtBelongsTo.setInformCount(0L);
                ubDao.insert(userCrtBelongsTo, conn);
            }
        }

        UserStatusDao usDao = new UserStatusDao(context, session);
        // Every new user gets a first status row holding initUserStatus, whose values 0, 1 and 2
        // insertUserWithCertificates logs as not active, active and locked.
        usDao.createUserStatus(newUserIdId, initUserStatus, "Neuanlage UserID und -status", null, conn);
        // Without an organization no default group is looked up, and the user keeps the group
        // array it arrived with.
        if (orgId != null) {
            Long userGroupId = assignToDefaultGroup(conn, orgId, newUserIdId);
            if (null != userGroupId) {
                // The in-memory group list is replaced by just the default group, so callers see
                // the assignment without loading the user again.
                UserGroup[] groups = {new UserGroup()};
                groups[0].setId(userGroupId);
                newUserId.setUserGroups(groups);
            }
        }
        // The activation mail is sent only for status 1 and only when a certificate user ID or an
        // email is known. For example, a user created with status 0, or an active user with
        // neither value, gets no mail.
        if (initUserStatus == 1 && (null != certUserIdValue || null != email)) {
            usDao.sendActivationMail(certUserIdValue, email);
        }
    }

    /**
     * Reads the organization's SecPKIAdmin row and, when it names a default user group, inserts a
     * UserRole linking the new user to that group and logs event 2000. Returns that group ID, or
     * null when there is no admin row or no default group. More than one admin row for the
     * organization throws, because the code accepts only 0 or 1.
     */
    private final Long assignToDefaultGroup(Connection conn, Long orgId, Long newUserIdId)
            throws SQLException, BoException, SecSignerException {
        // Assign new user ID to configured default user group.
        Long userGroupId = null;
        SecPKIAdmin searchBo = new SecPKIAdmin();
        searchBo.setOrgId(orgId);
        SecPKIAdminDao	 secPKIAdmindao = new SecPKIAdminDao (context, session);
        List nnn = secPKIAdmindao.findByExample(searchBo, conn);
        int count = nnn.size();
        if (count > 1) {
            throw new SecSignerException("Could not insert a user role, since the SecPKIAdmin table contains " + count + " entries instead of 0 or 1.");
        }
        // With no admin row the method falls through and returns null, so the caller assigns no
        // group.
        if (count == 1) {
            SecPKIAdmin secPkiAdmin = (SecPKIAdmin) nnn.get(0);
            if (secPkiAdmin.getDefaultUserGroupId() != null) {
                UserRole userRole = new UserRole();
                userRole.setUserIdId(newUserIdId);
                userGroupId = secPkiAdmin.getDefaultUserGroupId();
                if (null != userGroupId) {
                    UserGroup ug = new UserGroup();
                    ug.setId(userGroupId);
                    UserGroupDao ugda = new UserGroupDao(context, session);
                    List ugl = ugda.findByExample(ug, conn);
                    // The group's name is only known when the lookup returns exactly one group;
                    // otherwise nug stays null and the SysAdmin test below is false.
                    UserGroup nug = ugl.size() == 1 ? (UserGroup) ugl.get(0) : null;
                    // The name is compared case-insensitively, so 'sysadmin' or 'SYSADMIN' also
                    // count as the SysAdmin group.
                    boolean sysadmin = null != nug && nug.getName().equalsIgnoreCase("SysAdmin");
                    // When the default group is SysAdmin, the organization's default group is
                    // reset to null, so later calls find no default group and assign none. The
                    // user being inserted now still gets the role below.
                    if (sysadmin) {
                        // Reset the default user group of the organization to null.
                        SecPKIAdmin cond = new SecPKIAdmin();
                        cond.setOrgId(orgId);
                        SecPKIAdmin newValue = new SecPKIAdmin();
                        // Only defaultUserGroupId is listed as an attribute to write as null; cond
                        // selects the admin rows of this organization.
                        newValue.setUpdateNullAttributes(new String[]{"defaultUserGroupId"});
                        secPKIAdmindao.update(newValue, cond, conn);
                    }
                }
                // userGroupId is the non-null default group read above, even when the reset branch
                // ran.
                userRole.setUserGroupId(userGroupId);
                UserRoleDao urDao = new UserRoleDao(context, session);
                urDao.insert(userRole, conn);
                // Event 2000 is written in the organization's log after the role row exists.
                getSettings().logEventFull(conn, orgId, 2000,
                        "Added userID " + newUserIdId + " to the default user group of the organization with ID "
                                + orgId + ".", newUserIdId, "userid", Long.valueOf(0L), (String) null);
            }
        }
        return userGroupId;
    }

    /**
     * Inserts a user row for a PIN account, links the given Pin to it and assigns the
     * organization's default group. The licence check runs before the insert. The Pin can only be
     * inserted after the user row, because it needs the generated user ID. Unlike insertUserId,
     * the org ID is read from the user object, and no status row or certificate is created here.
     */
    public void addPinAccount(Connection conn, UserId newUserId, Pin pin)
            throws SQLException, SecSignerException, BoException, AttributeNotFoundException,
            DisallowedAttributeException
    {
        checkLicenceLimit(conn);
        insert((BusinessObject) newUserId, conn);
        Long newUserIdId = newUserId.getId();
        pin.setUserIdId(newUserIdId);
        PinAccountService pinman = new PinAccountService(context, session);
        pinman.insert(pin, conn);
        // The same default-group rules as for certificate users apply, including the reset of a
        // SysAdmin default group.
        Long userGroupId = assignToDefaultGroup(conn, newUserId.getOrgId(), newUserIdId);
        if (null != userGroupId) {
            UserGroup[] groups = {new UserGroup()};
            groups[0].setId(userGroupId);
            newUserId.setUserGroups(groups);
        }
    }

    /**
     * Adds, replaces or removes one certificate of a user, chosen by certificate type, and returns
     * the user with all certificates held afterwards. The new certificate is parsed as X509 or,
     * failing that, by AltCertificateParser, and it is optionally validated; a validation error is
     * tolerated only for status 319 when the request accepts an unknown OCSP status. When
     * secNetApp or store is set, the user's existing certificate of the same type becomes the one
     * to replace. With store, an identical stored certificate is linked instead of being
     * registered again.
     */
    public UserCertificatesResponse updateCertificate(UpdateUserCertRequest reqUpdateUserId, boolean store,
                        Boolean checkValidityParam, Connection conn)
            throws SecSignerException, SQLException, LengthLimitException{
        Long userIdId = reqUpdateUserId.getUserIdId().longValue();
        Integer certTypeId = reqUpdateUserId.getCertTypeId();
        Integer certSourceTypeId = reqUpdateUserId.getCertSourceTypeId();
        byte[] newUserCert = reqUpdateUserId.getCertificate();
        boolean secNetApp = reqUpdateUserId.isSecNetApp();
        UserCertificateManager cm = new UserCertificateManager(this.context, this.session);
        UserCrtBelongsToDao userCrtBelongsToDao = new UserCrtBelongsToDao(this.context, this.session);
        SmartcardUserCrtStore card2UserDao = new SmartcardUserCrtStore(this.context, this.session);
        // The user is loaded once up front; it is put on the response and is the owner of any
        // newly registered certificate.
        UserId user = getById(userIdId, conn);
        // Handle request data
        Long hashCrtToRemove = null;
        // The Integer IDs from the request are widened to Long so they compare equal to the stored
        // Long type IDs. For example, certTypeId 2 becomes 2L, whereas Long.equals with an Integer
        // 2 would be false.
        Long newCrtTypeId = null == certTypeId ? null : Long.valueOf((long) certTypeId.intValue());
        Long newCrtSourceId = null == certSourceTypeId ? null : Long.valueOf((long) certSourceTypeId.intValue());
        Long certProfileId = reqUpdateUserId.getCertProfileId();
        UserCertificatesResponse response = new UserCertificatesResponse();
        response.setUserId(user);
        // Check the request's certificate
        boolean checkValidity = null != checkValidityParam ? checkValidityParam.booleanValue() :
                this.context.getSettings().isNewUserCertValidityCheck();
        if (null != newUserCert) {
            CertificateBase newCert;
            try {
                // e1 from the X509 attempt is kept. Its message goes into the
                // unparseable-certificate record and the thrown 301 error, while e2 from the
                // second parser is only logged.
                newCert = new X509Cert(newUserCert);
            } catch (Exception e1) {
                try {
                    newCert = new AltCertificateParser(newUserCert);
                } catch (Exception e2) {
                    Logger.error(e2);
                    this.context.recordUnparseableCertificate(newUserCert, e1.getMessage());
                    throw new SecSignerException(301,
                            "reqUpdateUserId: Cannot parse certificate: " + e1);
                }
            }
            if (checkValidity) {
                try {
                    CertStatusRequest csr1 = new CertStatusRequest(newCert);
                    csr1.setCheckEnabled(false);
                    CertificateValidator validator = this.context.getCertificateValidator(conn);
                    validator.validateChain(csr1, false, this.context.getSettings().getNewUserCertDefaultCheckType(),
                            null, user.getOrgId(), conn);
                } catch (SecSignerException e) {
                    // Rethrows unless acceptOcspUnknown is set and the status is 319. For example,
                    // status 319 with the flag set is accepted and recorded through
                    // response.confirm(), while any other status, or a missing flag, aborts the
                    // update.
                    if (!reqUpdateUserId.isAcceptOcspUnknown()) {
                        throw e;
                    } else if (e.getStatus() != 319) {
                        throw e;
                    }
                    response.confirm();
                    Logger.info("Accepting certificate with OCSP status \"unknown\" for update.");
                }
            }
        }

        UserCertificate certToUpdate = null;
        Long certOrgId = null;
        // search for an existing certificate of the requested type of this user
        if (secNetApp || store ) {
            UserCrtBelongsTo ub = new UserCrtBelongsTo();
            ub.setUserIdId(userIdId);
            List userCrtRefs = userCrtBelongsToDao.findByExample(ub, conn);
            for (Iterator it = userCrtRefs.iterator(); it.hasNext();) {
                UserCrtBelongsTo ubi = (UserCrtBelongsTo) it.next();
                Long certId = ubi.getHashCertificate();
                // certOrgId is overwritten on every visited link. It ends as the org of the
                // matching link, or of the last link when no type matches, and it is reused for
                // the new link further down.
                certOrgId = ubi.getOrgId();
                UserCertificate existingCertificate = cm.getById(certId, conn);
                // A link whose certificate row is missing aborts the whole update instead of being
                // skipped.
                if (null == existingCertificate) {
                    throw new SecSignerException("Certificate with ID " + certId + " is referenced by the 'UserCrtBelongsTo' table but could not be found in the data base.");
                } else {
                    Long existingCertTypeId = existingCertificate.getCertificateTypeId();
                    // The first link whose certificate has the requested type wins. A null
                    // newCrtTypeId never equals a stored type, so nothing is marked for
                    // replacement then.
                    if (existingCertTypeId.equals(newCrtTypeId)) {
                        hashCrtToRemove = certId;
                        certToUpdate = existingCertificate;
                        break;
                    }
                }
            }
        }
        // With store, a certificate whose computed ID is already stored with the same type is
        // reused. The replaced link, if any, is dropped, a link to the stored certificate is added
        // and the method returns early. The replaced certificate row itself stays in the table.
        if (store && newCrtTypeId != null && newUserCert != null) {
            // reuse an already stored identical certificate
            UserCertificate newUserCertificate = new UserCertificate();
            newUserCertificate.setCertificate(newUserCert);
            newUserCertificate.setCertificateTypeId(newCrtTypeId);
            // The ID is computed from the bytes and type here, so it can be compared with stored
            // certificates before anything is written.
            PemUtils.computeCertificateId(newUserCertificate);

            UserCertificate certAdd = newUserCertificate;
            UserCertificate myCert = new UserCertificate();
            myCert.setId(certAdd.getId());
            List userCerts = cm.findByExample(myCert, conn);

            // Only exactly one stored hit counts; zero or several fall through to the reset below.
            if (userCerts.size() == 1){
                UserCertificate newUserCertificate1 = (UserCertificate)userCerts.get(0);
                if (newUserCertificate1.getCertificateTypeId().equals(newCrtTypeId)) {
                    UserCertificate certificate = newUserCertificate1;

                    SmartcardUserCrt userToRemove = new SmartcardUserCrt();
                    // Both deletions are skipped when no same-type certificate was found, so the
                    // early return then only adds the new link.
                    userToRemove.setHashCertificate(hashCrtToRemove);
                    if (null != hashCrtToRemove) card2UserDao.delete(userToRemove, conn);

                    UserCrtBelongsTo userToAdd = new UserCrtBelongsTo();
                    userToAdd.setHashCertificate(hashCrtToRemove);
                    userToAdd.setUserIdId(userIdId);
                    if (null != hashCrtToRemove) userCrtBelongsToDao.deleteByBo(userToAdd, conn);
                    UserCrtBelongsTo userCrtBelongsTo = new UserCrtBelongsTo();
                    userCrtBelongsTo.setHashCertificate(certificate.getHashCertificate());
                    // The new link takes certOrgId from the loop above, which is null when the
                    // user had no links at all.
                    userCrtBelongsTo.setOrgId(certOrgId);
                    userCrtBelongsTo.setUserIdId(userIdId);
                    userCrtBelongsTo.setInformCount(0L);
                    userCrtBelongsToDao.insert(userCrtBelongsTo, conn);

                    // The early return reports the user's certificates as read after the new link
                    // was inserted.
                    response.setCertificates(cm.getUserCertificatesByUserId(conn, userIdId).toArray(new UserCertificate[0]));
                    response.setStatusCode(0);
                    response.setStatusMsg("OK");
                    return response;
                }
            }
            // Reaching this line means no reusable stored certificate was found. Clearing both
            // values sends the request to the plain add branch, so the user's current certificate
            // of that type is kept and the new one is registered next to it.
            hashCrtToRemove = null;
            certToUpdate = null;
        }
        // Add branch: there is no certificate to replace. Both certificate bytes and a type are
        // required; each missing one returns status 105 without throwing.
        if (null == hashCrtToRemove && certToUpdate == null ) {
            if (null == newUserCert) {
                response.setStatusCode(105);
                response.setStatusMsg("missing request data: Cert missing for add");
                return response;
            }
            if (null == newCrtTypeId) {
                response.setStatusCode(105);
                response.setStatusMsg("missing request data: CertTypeId missing for add");
                return response;
            }
            // just install new Cert
            UserCertificate newUserCert1 = new UserCertificate();
            newUserCert1.setCertificate(newUserCert);
            newUserCert1.setCertificateTypeId(newCrtTypeId);
            newUserCert1.setUserCertSourceId(newCrtSourceId);
            newUserCert1.setCertProfileId(certProfileId);
            newUserCert1.setUserId(user);
            cm.registerUserCertificate(newUserCert1, checkValidity, conn);
        }
        else {
            // This statement removes the certificate to be replaced
            Logger.debug("Removing the the UserCertificate with ID " + hashCrtToRemove
                    + " from the database since it shall be replaced with the new certificate of the same type.");
            // Replace branch. certToUpdate is set whenever the lookup loop found a match; getById
            // covers the case of a hash without a loaded certificate.
            UserCertificate certToRemove = certToUpdate;
            if (certToRemove == null) certToRemove = cm.getById(hashCrtToRemove, conn);
            if (null == certToRemove) {
                throw new SecSignerException("Certificate with ID " + hashCrtToRemove + " could not be found in data base.");
            } else if (null != newCrtTypeId && !certToRemove.getCertificateTypeId().equals(newCrtTypeId)) {
                throw new SecSignerException("Certificate to update has type " + certToRemove.getCertificateTypeId() +
                        ", but requested was " + newCrtTypeId);
            }

            // Remove the SmartcardUserCrt record of the certificate to be replaced
            SmartcardUserCrt userToRemove = new SmartcardUserCrt();
            userToRemove.setHashCertificate(hashCrtToRemove);
            // Removal order: first the smartcard record, then this user's link, then the
            // certificate row, but the row goes only if no link of any user remains. A certificate
            // shared with another user therefore survives.
            card2UserDao.delete(userToRemove, conn);

            // Remove record that the certificate to be replaced belongs to a user.
            UserCrtBelongsTo userToRemove2 = new UserCrtBelongsTo();
            userToRemove2.setHashCertificate(hashCrtToRemove);
            userToRemove2.setUserIdId(userIdId);
            userCrtBelongsToDao.deleteByBo(userToRemove2, conn);

            // If the certificate belongs to no other user, then delete the certificate.
            UserCrtBelongsTo myBelongsToRem = new UserCrtBelongsTo();
            myBelongsToRem.setHashCertificate(hashCrtToRemove);
            List belongsToRems = userCrtBelongsToDao.findByExample(myBelongsToRem, conn);
            if (belongsToRems.size() == 0) {
                UserCertificate myCert = new UserCertificate();
                myCert.setId(certToRemove.getId());
                long deletedRows = cm.delete(myCert, conn);
                // Exactly one row must be removed; any other count throws.
                if (1L != deletedRows) {
                    throw new SecSignerException("Certificate to update has deleted " + deletedRows +
                            " rows in the database instead of 1.");
                }
            }

            // Without new certificate bytes the replace branch only removes the old certificate. A
            // request with secNetApp, a type and no certificate therefore acts as a deletion.
            if (null != newUserCert) {
                // Create a new entry for the new certificate
                UserCertificate newUserCertificate = new UserCertificate();
                newUserCertificate.setCertificate(newUserCert);
                newUserCertificate.setCertificateTypeId(newCrtTypeId);
                newUserCertificate.setUserCertSourceId(newCrtSourceId);
                newUserCertificate.setCertProfileId(certProfileId);
                newUserCertificate.setUserId(user);
                cm.registerUserCertificate(newUserCertificate, checkValidity, conn);
            }
        }
        // The response lists the user's certificates as read again after the change, with status 0
        // and message OK.
        response.setCertificates(cm.getUserCertificatesByUserId(conn, userIdId).toArray(new UserCertificate[0]));
        response.setStatusCode(0);
        response.setStatusMsg("OK");
        return response;
    }

    /**
     * Deletes the user's certificates of a given type, optionally limited to one certificate hash,
     * and returns how many were deleted. Links are searched by user ID and hashCert. For each link
     * the certificate is searched by its ID together with the type, so a link whose certificate
     * has another type is left alone. For every hit the user's link is removed first and then the
     * certificate row. Returns 0 at once when the user has no matching link.
     */
    public int deleteCertificatesOfType(Long userIdId, Integer certTypeId,
                        Long hashCert, Connection conn) throws SecSignerException, SQLException {
        UserId user = getById(userIdId, conn);
        // The type is widened to Long to match the stored type ID; null leaves the type unset in
        // the certificate example.
        Long delCrtTypeId = null == certTypeId ? null : Long.valueOf((long) certTypeId.intValue());
        UserCertificateManager cm = new UserCertificateManager(this.context, this.session);
        UserCrtBelongsToDao userCrtBelongsToDao = new UserCrtBelongsToDao(this.context, this.session);
        UserCrtBelongsTo ub = new UserCrtBelongsTo();
        ub.setUserIdId(userIdId);
        ub.setHashCertificate(hashCert);
        int nmbrDlts = 0;
        List delList = userCrtBelongsToDao.findByExample(ub, conn);
        if( delList.isEmpty()) {
        return nmbrDlts;
    }
        for (Iterator it = delList.iterator(); it.hasNext(); ) {
            UserCrtBelongsTo ubi = (UserCrtBelongsTo) it.next();
            Long certId = ubi.getHashCertificate();
            UserCertificate existingCertificate = new UserCertificate();
            existingCertificate.setId(certId);
            existingCertificate.setCertificateTypeId(delCrtTypeId);
            List certs = cm.findByExample(existingCertificate, conn);
            for (Iterator it2 = certs.iterator(); it2.hasNext();) {
                UserCertificate ci = (UserCertificate) it2.next();
                UserCrtBelongsTo belongsRem = new UserCrtBelongsTo();
                belongsRem.setHashCertificate(ci.getId());
                belongsRem.setUserIdId(userIdId);

                userCrtBelongsToDao.delete(belongsRem, conn);
                UserCertificate toRem = new UserCertificate();
                toRem.setId(ci.getId());
                cm.delete(toRem, conn);
                // Counts one per deleted certificate. For example, two links whose certificates
                // both have the requested type give 2, while a link to a certificate of another
                // type adds nothing.
                nmbrDlts++;
            }
        }
        return nmbrDlts;
    }

        /**
         * Returns the one user row belonging to a person ID. It returns null when there is none
         * and throws when there are several, since the code treats a person with more than one
         * user as an error.
         */
        public UserId findByPersonId(Long relatedBoId, Connection conn) throws SQLException, SecSignerException {
        UserId bo = new UserId();
        bo.setPersonId(relatedBoId);
        List instances = findByExample(bo, conn);
        if (instances.isEmpty()) {
            return null;
        } else if (instances.size() != 1) {
            throw new SecSignerException("Found " + instances.size() + " instances of UserId in database for person id '" + relatedBoId + "'.");
        } else {
            return (UserId) instances.get(0);
        }
    }

    /**
     * Shorthand for loadUserId with user groups.
     */
    public UserId findUserId(Long userIdId, Connection conn)
            throws SQLException, SecSignerException {
        return loadUserId(userIdId, true, conn);
        }

    /**
     * Loads a user by ID and fills in its person (without address), its UserIdType object and,
     * when asked, its groups. Groups are only set when at least one is found, so a user without
     * groups keeps whatever group array getById produced.
     */
    public UserId loadUserId(Long userIdId, boolean withUserGroups, Connection conn)
            throws SQLException, SecSignerException {
        UserId readUserId = getById(userIdId, conn);
        Long personId = readUserId.getPersonId();
        Person readPerson = null;
        if (null != personId) {
            PersonDao pdao = new PersonDao(context, session);
            boolean withAddress = false;
            // The address is deliberately not loaded (withAddress false), so the person's contacts
            // are not part of the result.
            readPerson = pdao.loadPerson(conn, personId, withAddress);
            readUserId.setPerson(readPerson);
        }
        UserIdTypeDao utdao = new UserIdTypeDao(context, session);
        // The type object is looked up from the stored type ID on every load.
        readUserId.setUserIdType(utdao.findTypeById(readUserId.getUserIdTypeId(), conn));
        if (withUserGroups) {
            UserGroupDao ugdao = new UserGroupDao(context, session);
            List userGroups = ugdao.findByUserId(userIdId, conn);
            if (!userGroups.isEmpty()) {
                readUserId.setUserGroups((UserGroup[]) userGroups.toArray((Object[]) new UserGroup[0]));
            }
        }
        return readUserId;
    }

    /**
     * Loads a user together with its groups, fetched with byOwnerId true and with data items as
     * requested, and logs each group's allowed data items at trace level. Unlike loadUserId,
     * neither the person nor the type object is loaded here.
     */
    public UserId loadUserIdWithGroups(Connection conn, Long userIdId, boolean withDataItems) throws SQLException,
            SecSignerException
    {
        UserId readUserId = getById(userIdId, conn);

        UserGroupDao ugdao = new UserGroupDao(context, session);

        List userGroups = ugdao.findByUserIdWithOptions(userIdId, true, withDataItems, conn);

        if (!userGroups.isEmpty()) {
            readUserId.setUserGroups((UserGroup[]) userGroups.toArray((Object[]) new UserGroup[0]));
            Logger.verbose("UserGroups of UserID \"" + userIdId + "\" = " + userGroups);

            // Log the data items allowed for each group
            for (Iterator it = userGroups.iterator(); it.hasNext();) {
                UserGroup userGroup = (UserGroup) it.next();
                Map dataItemsAllowed = userGroup.getDataItemsAllowed();
                Logger.trace("DataItems allowed for User group \"" + userGroup.getName() + "\" = " + dataItemsAllowed
                        .toString());
            }
        }
        return readUserId;
    }

    /**
     * Sets up the first organization: it creates the root org with its default groups and admin
     * user, then assigns the first org ID to every schedule. Returns 105 when the request or its
     * root org is missing, and 0 otherwise.
     */
    public DeleteResponse insertRootAdmin(Connection conn, RootAdminRequest params)
            throws SQLException, SecSignerException, BoException {
        DeleteResponse res = new DeleteResponse();
        // A null request falls through to the final return with status 105; the explicit return
        // for a missing org has the same effect.
        if (null == params) {
            res.setStatusCode(105);
            res.setStatusMsg("missing object welroren.secpki.bo.ReqInsertRootAdmin in request");
        } else if (null == params.getRootOrg()) {
            res.setStatusCode(105);
            res.setStatusMsg("missing request data: Org missing");
            return res;
        } else {
            Org org = params.getRootOrg();
            UserId adminUser = params.getRootUserId();
            // createDefaultGroups must run first, because assignOrgToSchedules throws when no org
            // row exists yet.
            createDefaultGroups(conn, adminUser, org);
            assignOrgToSchedules(conn);
            res.setStatusCode(0);
            res.setStatusMsg("OK");
        }
        return res;
    }

    // Assigns the first organization to all schedules.
    private final void assignOrgToSchedules(Connection conn)
            throws SQLException, SecSignerException, LengthLimitException {
        OrgDao odao = new OrgDao(context, session);
        // The first entry of getAllOrgIds is used, so which org that is depends on that DAO's
        // ordering. A missing or empty org list is reported as an SQLException.
        Long[] orgIds = odao.getAllOrgIds(conn);
        if (null == orgIds || orgIds.length < 1) {
            throw new SQLException("Org table in data base inconsistent.");
        } else {
            Long org0 = orgIds[0];
            Schedule search = new Schedule();
            ScheduleDao schedao = new ScheduleDao(context, session);
            List instances = schedao.findByExample(search, conn);
            for (Iterator it = instances.iterator(); it.hasNext();) {
                Schedule nxt = (Schedule) it.next();
                nxt.setOrgId(org0);
                // Each schedule is written back on its own with the new org ID; with no schedules
                // nothing is written.
                schedao.updateBoDefault((BusinessObject) nxt, conn);
                Logger.verbose("Set orgId " + org0 + " for schedule " + nxt.getId());
            }
        }
    }

    /**
     * Creates an organization with its standard setup. The admin's person is written with update
     * before its ID is copied to the user, and the admin becomes a type-1 user. Process names are
     * imported except the three listed, the org is created (which yields the group returned here),
     * an Anonymous group is added and denied two processes, and an alert configuration with alert
     * type 1 is saved. A null admin skips only the person step; the org is still created with a
     * null admin.
     */
    public UserGroup createDefaultGroups(Connection conn, UserId adminUser, Org org)
            throws SQLException, SecSignerException, BoException {
        if (null != adminUser) {
            Person adminPerson = adminUser.getPerson();
            PersonDao perdao = new PersonDao(context, session);
            perdao.update(adminPerson, conn);
            adminUser.setPersonId(adminPerson.getId());
            // Type 1 is the certificate-user type that insertUserWithCertificates and
            // buildUserIdFromCertificates also set.
            adminUser.setUserIdTypeId(Long.valueOf(1L));
        }
        String[] excludeProcesses = { "SecPKIAdm",
                "welroren.secappserver.pki.PKIUserSecAppServer.insertUser",
                "welroren.secappserver.pki.PKIUserSecAppServer.getRandomNumber" };

        DataProcessService psrv = new DataProcessService(context, session);
        // The import must happen before the lookups by dot name below.
        psrv.importDotComNames(excludeProcesses, conn);
       	OrgDao oda = new OrgDao(context, session);
        // createOrg receives the admin user and returns the group this method hands back to its
        // caller.
        UserGroup rootGroup = oda.createOrg(org, adminUser, conn);

        // Create the predefined Anonymous user group.
        UserGroupDao ugDao = new UserGroupDao(context, session);
        UserGroup anonymousGroup = new UserGroup();
        anonymousGroup.setOrg(org);
        anonymousGroup.setName("Anonymous");
        // The Anonymous group is inserted before the access rows below, because they reference it.
        ugDao.insert(anonymousGroup, conn);

        // Deny the following processes for the Anonymous group
        List accessList = new ArrayList<>();

        DataProcess process;
        ProcessAccess access;
        // Both denied processes are looked up by their dot names; these two names are also on the
        // import exclusion list above.
        process = (DataProcess) psrv.getDataProcessByDotName("welroren.secappserver.pki.PKIUserSecAppServer.insertUser", conn);
        access = new ProcessAccess();
        access.setDataProcess(process);
        access.setUserGroup(anonymousGroup);
        access.setActive(Boolean.FALSE);
        accessList.add(access);
        process = (DataProcess) psrv.getDataProcessByDotName("welroren.secappserver.pki.PKIUserSecAppServer.getRandomNumber", conn);
        access = new ProcessAccess();
        access.setDataProcess(process);
        access.setUserGroup(anonymousGroup);
        access.setActive(Boolean.FALSE);
        accessList.add(access);

        ProcessAccessDao padao = new ProcessAccessDao(context, session);
        // Both denial rows are saved in one call after they have been collected.
        padao.saveAll(accessList, conn);

        AlertAdminBl alertAdminBl = new AlertAdminBl(context, session);
        AlertAdmin alertAdmin = new AlertAdmin();
        alertAdmin.setAlertTypeId(Long.valueOf(1L));
        alertAdmin.setOrg(org);
        alertAdmin.setMailSubject("Meldung vom SecPKI-Server");
        // The alert configuration is saved with alert type 1, the new org and a fixed German mail
        // subject.
        alertAdminBl.save(alertAdmin, conn);
        return rootGroup;
    }

    /**
     * A null user becomes a null user ID, which checkProcessAccessById passes on to the group
     * lookup.
     */
    public ProcessRecord checkProcessAccess(UserId user, String dotName, boolean byOwnerId, InetAddress ipAddress,
                    Connection conn) throws SQLException, BoException, SecSignerException {
        return checkProcessAccessById(user != null ? user.getId() : null, dotName, byOwnerId, ipAddress, conn);
    }

    /**
     * Collects the user's groups (byOwnerId passed through, without data items) and the process
     * for a dot name, then delegates to checkGroupsAccess without a dynamic context.
     */
    public ProcessRecord checkProcessAccessById(Long userIdId, String dotName, boolean byOwnerId,
                    InetAddress ipAddress, Connection conn) throws SQLException, BoException, SecSignerException {
        UserGroupDao ugda = new UserGroupDao(context, session);
        Collection<UserGroup> ugs = ugda.findByUserIdWithOptions(userIdId, byOwnerId, false, conn);

        DataProcessService dataProcessService = new DataProcessService(context, session);
        DataProcess dataProcess = (DataProcess) dataProcessService.getDataProcessByDotName(dotName, conn);

        return checkGroupsAccess(ugs, dataProcess, ipAddress, null, conn);
    }

    /**
     * Grants access when any one group has the right to the process, stopping at the first group
     * that does; a null group collection means no access. An unknown (null) process returns a
     * record with no process and access false. The last ProcessRecord argument is true in both
     * paths.
     */
    public ProcessRecord checkGroupsAccess(Collection<UserGroup> ugs, DataProcess dataProcess, InetAddress ipAddress,
		    Map<String, BusinessObject> dynamicContext, Connection conn) throws SQLException, BoException {
        if (null == dataProcess) {
            return new ProcessRecord((DataProcess) null, false, true);
        } else {
            boolean accessGranted = false;
            if (ugs != null) {
                UserGroupDao ugda = new UserGroupDao(context, session);
                for (Iterator it = ugs.iterator(); it.hasNext();) {
                    UserGroup ugi = (UserGroup) it.next();
                    // accessGranted only ever holds the result of the latest group; the break
                    // keeps the first true.
                    accessGranted = ugda.hasAccessRight(ugi, dataProcess, ipAddress, dynamicContext, conn);
                    Logger.verbose("Group '" + ugi.getName() + "' access to '" + dataProcess + "' = " + accessGranted);
                    if (accessGranted) {
                        accessGranted = true;
                        break;
                    }
                }
            }
            return new ProcessRecord(dataProcess, accessGranted, true);
        }
    }

    /**
     * A null user is never a SysAdmin; otherwise the decision is made on the user's ID.
     */
    public boolean isSysAdminUser(UserId user, Connection conn) throws SQLException, SecSignerException {
        if (null == user) {
            return false;
        } else {
            Long userIdId = user.getId();
            return isSysAdminId(userIdId, conn);
        }
    }

    /**
     * True as soon as one of the user's groups is named SysAdmin, compared case-insensitively (for
     * example 'sysadmin' matches). False for a null ID or when the groups run out without a match.
     */
    public boolean isSysAdminId(Long userIdId, Connection conn) throws SQLException, SecSignerException {
        if (null == userIdId) {
            return false;
        } else {
            UserGroupDao ugDAO = new UserGroupDao(context, session);
            Collection<UserGroup> ugs = ugDAO.findByUserIdWithOptions(userIdId, false, false, conn);
            Iterator<UserGroup> it = ugs.iterator();
            UserGroup nug;
            do {
                if (!it.hasNext()) {
                    return false;
                }
                nug = it.next();
            } while (!nug.getName().equalsIgnoreCase("SysAdmin"));

            return true;
        }
    }

    /**
     * Decides from the user's latest status whether a login may proceed. Returns null for status 1
     * and an error response otherwise: 1014 for status 2, and 1018 for 0 or any other value. With
     * addLogEntry each outcome writes an event (1610 allowed, 1050 locked, 1051 not active); a
     * failure to write the event is only logged and never changes the result. A failure to read
     * the status is rethrown as SecSignerException.
     */
    public ResPINAuthentication checkLoginAllowed(Connection conn, Long userIdId, boolean addLogEntry)
            throws SecSignerException {
        UserStatusDao usDao = new UserStatusDao(context, session);
        UserStatus userStatus;
        try {
            userStatus = usDao.getLastUserStatus(conn, userIdId);
        } catch (Exception e1) {
            throw new SecSignerException("Cannot read user status: " + e1);
        }

        // If user was not activated or is locked, return an error message
        long status = userStatus.getUserStatusTypeId().longValue();
        // The status is cast to int for the switch. For example, a status of 3 falls to the
        // default branch and is answered like status 0.
        switch ((int) status) {
            case 2: // login blocked
                ResPINAuthentication resBadLogin = new ResPINAuthentication();
                resBadLogin.setStatusCode(1014);
                resBadLogin.setStatusMsg("account of userIdId " + userIdId + " locked");
                if (addLogEntry) {
                    try {
                        getSettings().logEvent(conn, 1050,
                                "Login fuer UserID '" + userIdId +  "'verweigert: " +
                                "Zugang gesperrt, Grund: " + userStatus.getStatusDescription(),
                                userIdId, "userid", session.getSessionOrgId());
                    } catch (Exception e1) {
                        Logger.error("Cannot write log message to data base: " + e1);
                    }
                }
                return resBadLogin;

            // Status 0 means not yet activated; the response uses code 1018, as the default branch
            // does.
            case 0: // login blocked
                ResPINAuthentication resNotActive = new ResPINAuthentication();
                resNotActive.setStatusCode(1018);
                resNotActive.setStatusMsg("account  of userIdId " + userIdId + " not active");
                if (addLogEntry) {
                    try {
                        getSettings().logEvent(conn, 1051,
                                "Login fuer UserID '" + userIdId +  "' verweigert: " +
                                "Zugang nicht aktiv.", userIdId, "userid", session.getSessionOrgId());
                    } catch (Exception e1) {
                        Logger.error("Cannot write log message to data base: " + e1);
                    }
                }
                return resNotActive;

            case 1: // login active
                if (addLogEntry) {
                    try {
                        getSettings().logEvent(conn, 1610,
                                "Login UserID '" + userIdId + "'",
                                userIdId, "userid", session.getSessionOrgId());
                    } catch (Exception e1) {
                        Logger.error("Cannot write log message to data base: " + e1);
                    }
                }
                // Null tells the caller that the login is allowed; there is no success response
                // object.
                return null;
            default:
                Logger.info("account  of userIdId " + userIdId + " not active.  StatusIdTypeId = " +
                        userStatus.getUserStatusTypeId());

                ResPINAuthentication resCrtExpired = new ResPINAuthentication();
                resCrtExpired.setStatusCode(1018);
                resCrtExpired.setStatusMsg("account  of userIdId " + userIdId + " not active");
                if (addLogEntry) {
                    try {
                        getSettings().logEvent(conn, 1051,
                                "Login fuer UserID '" + userIdId +  "' verweigert: " +
                                        "Zugang nicht aktiv.", userIdId, "userid", session.getSessionOrgId());
                    } catch (Exception e1) {
                        Logger.error("Cannot write log message to data base: " + e1);
                    }
                }
                return resCrtExpired;
        }
    }

    /**
     * Counts UserStatus rows with status type 1 and returns that number; the total row count is
     * only used for the log line. Both counts are cast from long to int. For example, 120 rows of
     * which 100 are active log 20 as not active.
     */
    public int countActiveUserIds(Connection conn) throws SQLException {
        UserStatusDao usDao = new UserStatusDao(context, session);
        UserStatus where0 = new UserStatus();
        where0.setNoLock();
        int cnt0 = (int) usDao.countBo(where0, conn);

        UserStatus where = new UserStatus();
        where.setUserStatusTypeId(1L);
        where.setNoLock();
        int n = (int) usDao.countBo(where, conn);
        Logger.info(n + " active counted userIDs.");
        Logger.info(cnt0 + " total counted userIDs. Not active count = " + (cnt0 - n));
        return n;
    }

    /**
     * Throws when active user IDs plus deactivated IDs that still count under the licence exceed
     * the licence limit; otherwise it may notify the administrator when the count is close to the
     * limit. A limit of 0 or below disables both. insertUserId and addPinAccount call it before
     * inserting, so the count does not include the user about to be created.
     */
    public void checkLicenceLimit(Connection conn)
            throws SecSignerException, SQLException, AttributeNotFoundException, DisallowedAttributeException,
            BoException {
        long maxUserCnt = this.context.getLicence().getLicenceUserLimit();
        // Beim Wert 0 gibt's kein Limit
        if (maxUserCnt > 0L) {
            int activatedCount = countActiveUserIds(conn);
            Date s0 = DateUtil2.now();
            LicenceOldIdsDao lodao = new LicenceOldIdsDao(this.context, this.session);
            // The IDs that LicenceOldIdsDao reports as still counted at time s0 are added to the
            // active count.
            int deactivatedCount = lodao.countStillCounted((Long)null, s0, conn);
            int currentCount = activatedCount + deactivatedCount;
            // Only strictly more than the limit throws. For example, a limit of 100 with 85 active
            // and 15 still counted gives 100, which passes; the next check, with 101, throws.
            if (currentCount > maxUserCnt) {
                throw new SecSignerException("Cannot create another userID, because there are already " +
                        activatedCount + " active userIDs and " + deactivatedCount +
                        " deactivated/deleted userIDs since " + s0 + " in SecPKI. " +
                        "The licence file permits " + maxUserCnt + ". Please lock/delete a userID or " +
                        "ask ExampleVendor for a new licence file.");
            } else {
                boolean warn = true;
                if (this.context.getSettings() != null) {
                    // Threshold rules: 0 disables the warning; -1 warns from 90% of the limit on;
                    // a positive value warns once the free places are at most that value; any
                    // other negative value logs an error and does not warn. For example, with
                    // limit 100 and count 91, -1 warns (91 is not below 90.0), threshold 10 warns
                    // (9 free), and threshold 5 does not.
                    int warnThreshold = this.context.getSettings().getLicenceMaxUserCountWarningThreshold();
                    if (warnThreshold == 0) {
                        warn = false;
                    } else if (warnThreshold == -1) {
                        if ((double) currentCount < (double) maxUserCnt * 0.9D) {
                            warn = false;
                        }
                    } else if (warnThreshold > 0) {
                        if (maxUserCnt - (long)currentCount > warnThreshold) {
                            warn = false;
                        }
                    } else {
                        Logger.error("Property secappserver.licence.maxusercount.warningthreshold has value " + warnThreshold + " which is not a valid value");
                        warn = false;
                    }
                } else if ((double)currentCount < (double)maxUserCnt * 0.9D) {
                    warn = false;
                }

                // The warning is sent through notifyAdministrator with a German subject and text
                // naming both counts and the limit.
                if (warn) {
                    String betr = "Beschr\u00e4nkung der Nutzerzahl";
                    String txt = "SecPKI verwaltet derzeit " + activatedCount + " aktive und " + deactivatedCount + " deaktivierte/gel\u00f6schte Nutzer (seit " + s0 + "). Die Lizenz ist auf " + maxUserCnt + " beschr\u00e4nkt. Bitte setzen Sie sich rechtzeitig mit ExampleVendor in Verbindung.";
                    this.context.notifyAdministrator(betr, txt, true);
                }

            }
        }

    }

    /**
     * Inserts a user for a request through prepareInsertUser (not mobile, notifying the
     * administrator) and logs event 2060 on success. Any failure, whether a non-zero status or an
     * SQL, SecSigner or Bo exception, is logged as event 2061 on a separate connection that is
     * committed on its own, so the entry is kept even if the caller rolls back conn. A caught
     * exception is rethrown afterwards; a non-zero status is returned as it is.
     */
    public UserPinResponse insertUser(InsertUserRequest params, Connection conn)
            throws SQLException, SecSignerException, BoException, ParseException {
        UserPinResponse res2;
        Long orgId = null;
        Long userIdId = null;
        boolean sessionOrNull = null == session;
        // Without a session or session user, the org for the event log comes from the request's
        // org short name, and the acting user ID stays null.
        if (sessionOrNull || session.getUserId() == null) {
            String orgShortName = params.getOrgShortName();
            if (null != orgShortName) {
                OrgDao oda = new OrgDao(context, session);
                orgId = oda.getOrgIdByShortName(conn, orgShortName);
            }
            Logger.info("Insert user: session " + (sessionOrNull ? "" : "userId ") +
                    "object is null." + (null == orgId ? "" :
                    " Using org ID " + orgId + " from request."));
        } else {
            // With a logged-in session, the acting user and that user's org are used for the event
            // log, not the org named in the request.
            userIdId = session.getUserId().getId();
            orgId = session.getUserId().getOrgId();
        }
        String errorMessage = null;
        SQLException sqlEx = null;
        SecSignerException exEx = null;
        BoException boEx = null;
        try {
            res2 = prepareInsertUser(params, false, true, conn);
            if (null != res2) {
                if (res2.getStatusCode() == 0) {
                    UserId user = res2.getUser();
                    Logger.verbose("New UserId " + ((null == user) ? "is null"
                            : ("has ID " + user.getId())));
                    if (null != user) {
                        // Event 2060 is logged in the new user's org and names both the acting
                        // user and the new user.
                        getSettings().logEventFull(conn, user.getOrgId(), 2060,
                                "Neuanlage UserID " + user.getId(), userIdId,
                                "userid", user.getId(), "userid");
                    }
                } else {
                    // A non-zero status is not an exception, but its message still triggers the
                    // error log below; a missing message gets a fixed text.
                    errorMessage = res2.getStatusMsg();
                    if (null == errorMessage) {
                        errorMessage = "InsertUser: ErrorMessageStatus is not 'OK'";
                    }
                }
            } else {
                errorMessage = "Missing result object from 'insertUser' call.";
            }
        } catch (SQLException e) {
            // Each catch clears res2 and keeps the exception, so the error can be logged before it
            // is rethrown below. ParseException is not caught and skips the error log.
            res2 = null;
            sqlEx = e;
            errorMessage = e.getMessage();
            if (null == errorMessage) {
                errorMessage = "InsertUser: SQLException without error message";
            }
        } catch (SecSignerException e) {
            res2 = null;
            exEx = e;
            errorMessage = e.getMessage();
            if (null == errorMessage) {
                errorMessage = "InsertUser: SecExceptionCommunication without error message";
            }
        } catch (BoException e) {
            res2 = null;
            boEx = e;
            errorMessage = e.getMessage();
            if (null == errorMessage) {
                errorMessage = "InsertUser: BoException without error message";
            }
        }
        if (null != errorMessage) {
            Connection alertConn = null;
            try {
                DbOperations ops = this.context.getDbOperations();
                // A separate connection with auto-commit off is committed after the log write, so
                // the entry does not depend on the outcome of conn.
                alertConn = null == ops ? null : ops.openConnection();
                if (null != alertConn) {
                    alertConn.setAutoCommit(false);
                }
                // Without an org ID no event is written, but the connection is still opened and
                // committed.
                if (null != orgId && null != alertConn) {
                    getSettings().logEvent(alertConn, 2061,
                            "Fehler bei Neuanlage UserID: " + errorMessage, userIdId,
                            "userid", orgId);
                }

                if (null != alertConn) {
                    alertConn.commit();
                }
            } catch (Exception e3) {
                Logger.error(e3);
                String msg2 =  "Could not write into LogMessage table: " + e3;
                 try {
                    if (null != getDbAdapter()) {
                        // handleError receives the alert connection, which is still null if
                        // opening it failed.
                        getDbAdapter().handleError(alertConn, e3);
                    }
                } catch (SQLException e2) {
                    Logger.error("Rollback logmessage if insertUser failed: " + e2);
                    Logger.error(e2);
                }

                // A logging failure is thrown only when there is no original exception to rethrow;
                // otherwise the original exception wins and the logging failure is only logged.
                if (null == sqlEx && null == exEx && null == boEx) {
                    throw new SecSignerException(msg2);
                }
                Logger.error(msg2);
            }
            finally {
                // The alert connection is closed in every case once it was opened.
                if (null != alertConn && null != this.context.getDbOperations()) {
                    this.context.getDbOperations().closeConnection(alertConn);
                }
            }
        }
        // Only one of the three exceptions can be set, since each catch ends the try block.
        if (null != sqlEx) {
            throw sqlEx;
        }
        if (null != exEx) {
            throw exEx;
        }
        if (null != boEx) {
            throw boEx;
        }
        return res2;
    }

    /**
     * Validates an insert request and dispatches it. A request with an account creates a PIN
     * account; a request without a UserId builds the user from the request's certificates and
     * attributes; the user is then inserted by insertUserWithCertificates. Request errors come
     * back as status codes in the response instead of exceptions (105, 114, 1200, -1 or the status
     * of a caught exception). mobileAuth and notifyAdmin are passed on unchanged.
     */
    public UserPinResponse prepareInsertUser(InsertUserRequest params, boolean mobileAuth, boolean notifyAdmin,
                                             Connection conn) throws SQLException, SecSignerException,
            BoException, ParseException {
        UserPinResponse res = new UserPinResponse();
        if (null == params) {
            res.setStatusCode(105);
            res.setStatusMsg("missing object welroren.secpki.bo.ReqInsertUser in request");
        } else {
            // Check organization and find service
            String orgName = params.getOrgShortName();
            Long orgId;
            if (null == orgName) {
                // Without a short name, the first org in the database is used.
                orgId = OrgDao.getFirstOrgIdOrLoad(this.context, conn);
                Logger.verbose("No org short name given in request. Using first org from data base.");
            } else {
                orgId = OrgDao.findOrgIdByShortName(orgName, this.context, conn);
            }
            // A null org ID, for example for an unknown short name, returns status 1200 with the
            // name quoted in the message.
            if (null == orgId) {
                res.setStatusCode(1200);
                res.setStatusMsg("missing request data: org " + ((null == orgName) ? ""
                        : ("'" + orgName + "'")) + " not found in database");
                return res;
            }
            String account = params.getAccount();
            // Check for multiple account/pin login
            if (null != account) {
                // A PIN account is created only when no UserId, authentication certificate or
                // signing certificate is given; otherwise -1 is returned. The encryption
                // certificate is not checked here.
                if (null == params.getUserId() && null == params.getCertificate()
                        && null == params.getSigningCert()) {
                    ReqCreateAccount reqCreateAccount = new ReqCreateAccount();
                    reqCreateAccount.setAccount(account);
                    reqCreateAccount.setPIN(params.getPIN());
                    reqCreateAccount.setOrgShortName(orgName);
                    PinAccountService pam = new PinAccountService(this.context, this.session);
                    UserId requester = (null == this.session) ? null : this.session.getUserId();
                    ResCreateAccount resCreateAccount = pam.createAccount(conn, requester, orgId, reqCreateAccount);
                    Pin pinAccount = resCreateAccount.getPin();
                    res.setPin(pinAccount);
                    res.setUser((null == pinAccount) ? null : pinAccount.getUserId());
                    // The status code of the response is the one that createAccount returned.
                    res.setStatusCode(resCreateAccount.getStatusCode());
                    res.setStatusMsg("OK");
                    return res;
                }
                res.setStatusCode(-1);
                res.setStatusMsg("Certificates or a userId must not be provided to insert a PIN account.");
                return res;
            }
            // Extract user id from request.
            UserId userIdParam = params.getUserId();
            Person person = params.getPerson();
            // A Person sent without a UserId is refused with 114; the person is then taken from
            // the request attributes by extractUserIdFromRequest instead.
            if (null == userIdParam) {
                if (null != person) {
                    res.setStatusCode(114);
                    res.setStatusMsg("If no UserId is provided then a Person must not be specified.");
                    return res;
                }
                try {
                    userIdParam = extractUserIdFromRequest(params, conn);
                    if (null == userIdParam)
                        throw new SecSignerException("Missing userId.");
                    person = userIdParam.getPerson();
                } catch (SecSignerException e) {
                    res.setStatusCode(e.getStatus());
                    res.setStatusMsg(e.getMessage());
                    return res;
                } catch (SecPKIApiException e) {
                    res.setStatusCode(e.getStatus());
                    res.setStatusMsg(e.getMessage());
                    return res;
                }
            }
            if (null == person) {
                res.setStatusCode(105);
                res.setStatusMsg("missing request data: Person (data) missing");
                return res;
            }
            // Do the insert
            userIdParam = insertUserWithCertificates(res, orgName, orgId, userIdParam,
                            mobileAuth, notifyAdmin, params.isAcceptOcspUnknown(), person,
                            params.isCheckValidity(), params.getAttributes(), conn);
            // This may set a null user when insertUserWithCertificates stopped early with a status
            // code.
            res.setUser(userIdParam);
        }
        return res;
    }

    /**
     * Inserts a user with its certificates, unless one of them already belongs to a user of the
     * same org; in that case status 1011 is set and the existing user's ID is copied into
     * userIdParam. Certificate slots 1, 2 and 4 (logged as signature, authentication and
     * encryption) are each hashed if needed and looked up. A mobile-auth user must have none of
     * them and gets type 17; any other user needs at least one and gets type 1. For a new user the
     * certificates are parsed and, if the server setting asks, validated before the person and
     * user rows are written.
     */
    private final UserId insertUserWithCertificates(SecPKIResponse res, String orgName, Long orgId,
                        UserId userIdParam, boolean mobileAuth, boolean notifyAdmin, boolean acceptOcspUnknown,
                        Person person, boolean checkValidityParam, KeyValuePair[] userData, Connection conn)
                        throws BoException, SecSignerException, SQLException, ParseException {
        UserCrtBelongsToDao crtBlngs = new UserCrtBelongsToDao(this.context, this.session);
        Logger.verbose("insert user: will grant access to org " + orgName);
        // The target org is set before any lookup; it is also the org stored with the new user.
        userIdParam.setOrgId(orgId);
        UserId existingUser = null;

        boolean containCerts;
        UserCertificate userCertificate = userIdParam.getUserCertificate(1);
        List<UserId> busrs;
        if (null != userCertificate) {
            Logger.verbose("Found signature certificate.");
            Long finger = userCertificate.getHashCertificate();
            // The hash is computed only when the request did not already carry one.
            if (null == finger) {
                PemUtils.computeCertificateId(userCertificate);
                finger = userCertificate.getHashCertificate();
            }
            // These are the users already linked to this certificate hash, in any org.
            busrs = crtBlngs.getUserIdsByCertificate(finger, conn);
            Iterator<UserId> it = busrs.iterator();
            searchSignature:
            while (true) {
                UserId busr;
                // Users without an org are skipped; the labelled break ends the search when the
                // list is exhausted.
                do {
                    if (!it.hasNext()) {
                        break searchSignature;
                    }

                    busr = it.next();
                } while (null == busr.getOrgId());
                // The first linked user in the requested org becomes existingUser, which stops the
                // search.
                if (busr.getOrgId().intValue() == orgId.intValue()) {
                    existingUser = busr;
                    Logger.warn("A user with the specified signature certificate already exists with userIdId=" + busr.getId() + " in orgId=" + orgId);
                    break;
                }
            }
        }
        UserCertificate authCertificate = userIdParam.getUserCertificate(2);
        if (null != authCertificate) {
            Logger.verbose("Found authentication certificate.");
            Long finger = authCertificate.getHashCertificate();
            if (null == finger) {
                PemUtils.computeCertificateId(authCertificate);
                finger = authCertificate.getHashCertificate();
            }

            busrs = crtBlngs.getUserIdsByCertificate(finger, conn);
            // The authentication certificate is searched only when the signature certificate found
            // no existing user; the encryption certificate below follows the same rule.
            if (existingUser == null && !busrs.isEmpty()) {
                Iterator<UserId> it = busrs.iterator();

                searchAuthentication:
                while (true) {
                    UserId busr;
                    do {
                        if (!it.hasNext()) {
                            break searchAuthentication;
                        }

                        busr = it.next();
                    } while (null == busr.getOrgId());

                    if (busr.getOrgId().intValue() == orgId.intValue()) {
                        existingUser = busr;
                        Logger.warn("A user with the specified authentication certificate already exists with userIdId=" + busr.getId() + " in orgId=" + orgId);
                        break;
                    }
                }
            }
        }
        UserCertificate encryptCertificate = userIdParam.getUserCertificate(4);
        if (null != encryptCertificate) {
            Logger.verbose("Found encryption certificate.");
            Long finger = encryptCertificate.getHashCertificate();
            if (null == finger) {
                PemUtils.computeCertificateId(encryptCertificate);
                finger = encryptCertificate.getHashCertificate();
            }

            busrs = crtBlngs.getUserIdsByCertificate(finger, conn);
            int userCount = busrs.size();
            if (existingUser == null && userCount > 0) {
                Iterator<UserId> it = busrs.iterator();

                searchEncryption:
                while (true) {
                    UserId busr;
                    do {
                        if (!it.hasNext()) {
                            break searchEncryption;
                        }

                        busr = it.next();
                    } while (null == busr.getOrgId());

                    if (busr.getOrgId().intValue() == orgId.intValue()) {
                        existingUser = busr;
                        Logger.warn("A user with the specified encrypt certificate already exists with userIdId=" + busr.getId() + " in orgId=" + orgId);
                        break;
                    }
                }
            }
        }

        // containCerts is true for any of the three slots. For example, a request with only an
        // encryption certificate is accepted for a normal user.
        containCerts = null != authCertificate || null != userCertificate || null != encryptCertificate;
        if (mobileAuth) {
            if (containCerts) {
                res.setStatusCode(4203);
                res.setStatusMsg("A mobile auth UserID cannot have certificates.");
                return null;
            }

            // Type 17 marks a mobile-auth user and type 1 a certificate user; the type is set even
            // when an existing user is found.
            userIdParam.setUserIdTypeId(17L);
        } else {
            if (!containCerts) {
                res.setStatusCode(105);
                res.setStatusMsg("missing certificate in request");
                return null;
            }

            userIdParam.setUserIdTypeId(1L);
        }

        String certUserIdValue = null;
        // An existing user skips parsing, validation and all inserts.
        if (existingUser == null) {
            String errorMessage;
            // Only the server setting decides whether certificates are checked here;
            // checkValidityParam just sets the flag on the signature status request.
            boolean checkValidity = this.context.getSettings().isNewUserCertValidityCheck();
            // The same warning text is logged once for every certificate that is not checked.
            errorMessage = "Certificate of new user accepted without validation and revocation check. Set 'secappserver.newusercert.validitycheck=on' to go back to the secure default behaviour!";
            boolean sigCertOCSPunknown = false;
            if (null != userCertificate) {
                X509Cert cert;
                try {
                    cert = new X509Cert(userCertificate.getCertificate());
                    DistinguishedName dn = cert.getSubject();
                    // The user ID in the signature certificate's subject is kept for the
                    // activation mail sent by insertUserId.
                    certUserIdValue = null == dn ? null : dn.getUserId();
                } catch (Exception e1) {
                    this.context.recordUnparseableCertificate(userCertificate.getCertificate(), e1.getMessage());
                    throw new SecSignerException("reqInsertUser: Cannot parse signature certificate: " + e1);
                }

                if (checkValidity) {
                    try {
                        CertStatusRequest csr1 = new CertStatusRequest(cert);
                        csr1.setCheckEnabled(checkValidityParam);
                        CertificateValidator validator = this.context.getCertificateValidator(conn);
                        // A missing validator is thrown as an exception, which the catch below
                        // treats like any other validation error.
                        if (null == validator) {
                            throw new SecSignerException("Could not get DSMS for connection");
                        }

                        validator.validateChain(csr1, false, this.context.getSettings().getNewUserCertDefaultCheckType(), null, orgId, conn);
                    } catch (SecSignerException sigEx) {
                        // Status 319 is accepted only with acceptOcspUnknown; status 323 returns
                        // null with that code in the response; everything else is rethrown. For
                        // example, 323 without the flag returns null, while 319 without the flag
                        // throws.
                        if (!acceptOcspUnknown || sigEx.getStatus() != 319) {
                            if (sigEx.getStatus() == 323) {
                                res.setStatusMsg("" + sigEx);
                                res.setStatusCode(323);
                                return null;
                            }

                            throw sigEx;
                        }

                        // markDone or activate records the accepted OCSP state on the response,
                        // depending on its type.
                        if (res instanceof UserPinResponse) {
                            ((UserPinResponse) res).markDone();
                        } else if (res instanceof ActivationResponse) {
                            ((ActivationResponse) res).activate();
                        }

                        sigCertOCSPunknown = true;
                        Logger.info("Accepting signature certificate with OCSP status \"unknown\".");
                    }
                } else {
                    Logger.warn(errorMessage);
                }
            }

            if (null != authCertificate) {
                X509Cert cert;

                try {
                    cert = new X509Cert(authCertificate.getCertificate());
                    // The authentication certificate supplies the subject user ID only when the
                    // signature certificate did not.
                    if (null == certUserIdValue) {
                        DistinguishedName dn = cert.getSubject();
                        certUserIdValue = null == dn ? null : dn.getUserId();
                    }
                } catch (Exception authParseEx) {
                    this.context.recordUnparseableCertificate(authCertificate.getCertificate(), authParseEx.getMessage());
                    throw new SecSignerException("reqInsertUser: Cannot parse authentication certificate: " + authParseEx);
                }

                if (checkValidity) {
                    CertStatusRequest csr1 = new CertStatusRequest(cert);
                    csr1.setCheckEnabled(false);

                    try {
                        CertificateValidator validator = this.context.getCertificateValidator(conn);
                        if (null == validator) {
                            throw new SecSignerException("Could not get DSMS for connection");
                        }

                        // Authentication and encryption certificates use validate rather than
                        // validateChain, always with setCheckEnabled(false).
                        validator.validate(csr1, orgId, conn);
                    } catch (SecSignerException authEx) {
                        if (!acceptOcspUnknown) {
                            throw authEx;
                        }

                        if (authEx.getStatus() != 319) {
                            throw authEx;
                        }

                        if (res instanceof UserPinResponse) {
                            ((UserPinResponse) res).markDone();
                        } else if (res instanceof ActivationResponse) {
                            ((ActivationResponse) res).activate();
                        }

                        // Every accepted unknown OCSP status sets the same flag, so the
                        // administrator note below also covers authentication and encryption
                        // certificates.
                        sigCertOCSPunknown = true;
                        Logger.info("Accepting authentication certificate with OCSP status \"unknown\".");
                    }
                } else {
                    Logger.warn(errorMessage);
                }
            }

            if (null != encryptCertificate) {
                X509Cert cert;

                try {
                    cert = new X509Cert(encryptCertificate.getCertificate());
                } catch (Exception decryptParseEx) {
                    this.context.recordUnparseableCertificate(encryptCertificate.getCertificate(), decryptParseEx.getMessage());
                    throw new SecSignerException("reqInsertUser: Cannot parse decrypt certificate: " + decryptParseEx);
                }

                if (checkValidity) {
                    CertStatusRequest csr1 = new CertStatusRequest(cert);
                    csr1.setCheckEnabled(false);

                    try {
                        this.context.getCertificateValidator(conn).validate(csr1, orgId, conn);
                    } catch (SecSignerException decryptEx) {
                        if (!acceptOcspUnknown) {
                            throw decryptEx;
                        }

                        if (decryptEx.getStatus() != 319) {
                            throw decryptEx;
                        }

                        if (res instanceof UserPinResponse) {
                            ((UserPinResponse) res).markDone();
                        } else if (res instanceof ActivationResponse) {
                            ((ActivationResponse) res).activate();
                        }

                        sigCertOCSPunknown = true;
                        Logger.info("Accepting decrypt certificate with OCSP status \"unknown\".");
                    }
                } else {
                    Logger.warn(errorMessage);
                }
            }

            Logger.verbose("Insert person");
            // The person row is written before the user, so its ID can be stored on the user.
            Long newPersonId = insertPersonData(userData, person, orgId, conn);
            Logger.debug("Insert userID");
            userIdParam.setPersonId(newPersonId);
            // The per-org configuration supplies both the initial user status and the initial
            // SecSign status.
            UserConfig cfg = getUserConfig(orgId, conn);
            int secUserTypeId = cfg.getInitUserStatus();
            int defaultSecSignIDStatus = cfg.getInitSecSignStatus();
            long userStatus;
            if (mobileAuth) {
                userStatus = (long)defaultSecSignIDStatus;
            } else {
                // A UserStatus attribute in the request overrides the configured initial status
                // for non-mobile users; mobile-auth users always get the configured SecSign
                // status.
                userStatus = (long)resolveUserStatus(userData, secUserTypeId);
            }

            String stName;
            // Only 0, 1 and 2 are valid. Any other value, from configuration or request, aborts
            // after the person was written but before the user row is inserted.
            switch ((int)userStatus) {
                case 0:
                    stName = "not active.";
                    break;
                case 1:
                    stName = "active.";
                    break;
                case 2:
                    stName = "locked.";
                    break;
                default:
                    throw new SecSignerException("Invalid initial user status type ID " + userStatus + " found in properties file.");
            }

            Logger.info("New userID will have status " + stName);
            // checkValidity also decides whether certificate registration checks validity for the
            // new certificates.
            insertUserId(userIdParam, orgId, checkValidity, userStatus, certUserIdValue, conn);
            Logger.debug("Inserted userID " + userIdParam.getId());

            if (notifyAdmin) {
                String betr = "Neuer Benutzer in SecPKI angelegt";
                String txt = "Ein neuer Benutzer hat sich in SecPKI f\u00fcr Mandant '" + orgName + "' eingetragen.\n" + "Vorname = '" + person.getFirstName() + "'.\n" + "Nachname = '" + person.getLastName() + "'.\n" + "E-mail = '" + person.getEmail() + "'.\n" + "Firma = '" + person.getOrganizationName() + "'\n" + "Dem Nutzer wurde die User ID " + userIdParam.getId() + " zugewiesen.";
                // The German administrator note is extended when any certificate was accepted with
                // an unknown OCSP status.
                if (sigCertOCSPunknown) {
                    txt = txt + "\n\nDie importierten Zertifikate sind im Trustcenter nicht freigeschaltet (OCSP-Status \"unbekannt\"). Der Zugang in SecPKI wurde angelegt, kann aber bis zur Freischaltung im Trustcenter nur eingeschr\u00e4nkt verwendet werden. Der Benutzer sollte umgehend seine Signaturkarten-Empfangsbest\u00ef\u00bf\u00a4tigung an das Trustcenter senden.\n";
                }

                this.context.notifyAdministrator(betr, txt, true);
            }

            res.setStatusMsg("OK.");
            res.setStatusCode(0);
        } else {
            res.setStatusMsg("User already exists in SecPKI.");
            res.setStatusCode(1011);
            // Only the existing user's ID is copied; the rest of userIdParam still holds request
            // data, and nothing is inserted.
            userIdParam.setId(existingUser.getId());
        }

        return userIdParam;
    }

    /**
     * Finds the first UserStatus attribute (key compared case-insensitively) whose value is
     * recognised after trimming and lower-casing, and returns 0, 1 or 2. For example, ' Locked '
     * gives 2 and 'inactive' gives 0. An unrecognised value is logged and the search goes on with
     * later attributes; without a recognised value the configured default is returned.
     */
    private static int resolveUserStatus(KeyValuePair[] userData, int secUserTypeId) {
        if (null != userData) {
            for (int i = 0; i < userData.length; i++) {
                KeyValuePair suKvp = userData[i];
                String suKey = suKvp.getName();
                if (suKey.equalsIgnoreCase("UserStatus")) {
                    String suVal = suKvp.getValue();
                    if (null != suVal) {
                        suVal = suVal.trim().toLowerCase();
                        switch (suVal) {
                            case "0":
                            case "not active":
                            case "inactive":
                                return 0;
                            case "1":
                            case "active":
                                return 1;
                            case "2":
                            case "locked":
                                return 2;
                            default:
                                Logger.error("Given user status value " + suVal +
                                        " is not allowed. Please use 'not active', 'active', or 'locked'");
                                break;
                        }
                    }
                }
            }
        }

        return secUserTypeId;
    }

    /**
     * Applies request attributes to a person and its first contact, stores both (inserted when
     * new, updated when changed), inserts extended person data for keys that are not fixed fields,
     * and returns the person ID. Returns null without writing anything when there are neither
     * attributes nor a person. Every attribute with a value, except UserStatus, must exist as a
     * PersonDataType description; otherwise an exception stops the insert before this method
     * writes any row.
     */
    private final Long insertPersonData(KeyValuePair[] userData, Person person, Long orgId, Connection conn)
            throws SQLException, BoException, SecSignerException, ParseException
   {
        int dataCount = null == userData ? 0 : userData.length;

        if (dataCount == 0 && null == person) {
            return null;
        }
        PersonDataTypeDao ptdao = new PersonDataTypeDao(this.context, this.session);

        Person personData = null == person ? new Person() : person;
        // Uses the person's first contact if there is one, otherwise a new contact that is
        // inserted below.
        Contact contactData = null != personData.getContacts() && 0 != personData.getContacts().length ? personData.getContacts()[0] : new Contact();
        boolean personDirty = false;
        boolean contactDirty = false;
        LinkedList<ExtPersonData> extPersonData2Insert = new LinkedList<>();
        for (int i = 0; i < dataCount; i++) {
            String suKey = userData[i].getName();
            String suVal = userData[i].getValue();
            Logger.verbose("Insert user data field \"" + suKey + "\" with value " + (suVal == null ? "null" : "\"" + suVal + "\"") + ".");

            if (null == suKey) {
                throw new SecSignerException(114, "User data field "
                        + i + " to insert is null.");
            }
            // Null values are skipped entirely, including the type check and validateUniqueness.
            if (null != suVal) {
                if (suKey.equalsIgnoreCase("Vorname")) {
                    personData.setFirstName(suVal);
                    personDirty = true;
                } else if (suKey.equalsIgnoreCase("Nachname")) {
                    personData.setLastName(suVal);
                    personDirty = true;
                } else if (suKey.equalsIgnoreCase("Geburtsname")) {
                    personData.setBirthFamilyName(suVal);
                    personDirty = true;
                } else if (suKey.equalsIgnoreCase("Geburtsdatum")) {
                    // Birth dates must use dd.MM.yyyy, for example 24.12.1980; a ParseException
                    // reaches the caller.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                    Date parsedBirthDate = sdf.parse(suVal);
                    personData.setBirthDate(parsedBirthDate);
                    personDirty = true;
                } else if (suKey.equalsIgnoreCase("Geburtsort")) {
                    personData.setBirthPlace(suVal);
                    personDirty = true;
                } else if (suKey.equalsIgnoreCase("Nationalitaet")) {
                    personData.setNationality(suVal);
                    personDirty = true;
                } else if (suKey.equalsIgnoreCase("E-Mail")) {
                    personData.setEmail(suVal);
                    personDirty = true;
                } else if (suKey.equalsIgnoreCase("Firma")) {
                    personData.setOrganizationName(suVal);
                    personDirty = true;
                } else if (suKey.equalsIgnoreCase("Abteilung")) {
                    personData.setOrganizationUnit(suVal);
                    personDirty = true;
                } else if (suKey.equalsIgnoreCase("Strasse")) {
                    contactData.setAddress1(suVal);
                    contactDirty = true;
                } else if (suKey.equalsIgnoreCase("Hausnummer")) {
                    // Appends the house number to address1 after a space, so Strasse must come
                    // before Hausnummer in the array. For example, Strasse=Hauptweg followed by
                    // Hausnummer=5 gives 'Hauptweg 5', while the reverse order lets Strasse
                    // overwrite the number.
                    contactData.setAddress1(contactData.getAddress1() + " " + suVal);
                    contactDirty = true;
                } else if (suKey.equalsIgnoreCase("Postleitzahl")) {
                    contactData.setZipCode(suVal);
                    contactDirty = true;
                } else if (suKey.equalsIgnoreCase("Ort")) {
                    contactData.setCity(suVal);
                    contactDirty = true;
                } else if (suKey.equalsIgnoreCase("Land")) {
                    // The country value is resolved to an ID by name, shortName2 or shortName3; an
                    // unknown country throws.
                    Long countryId = getCountryId(suVal, conn);
                    contactData.setCountryId(countryId);
                    contactDirty = true;
                } else if (suKey.equalsIgnoreCase("Telefon")) {
                    contactData.setTelNr(suVal);
                    contactDirty = true;
                } else if (suKey.equalsIgnoreCase("UserStatus")) {
                    // already handled
                } else {
                    // Any other key is treated as an extended data type and looked up by its
                    // description.
                    Long personDataTypeId = getPersonDataTypeId(suKey, conn);
                    if (null == personDataTypeId) {
                        throw new SecSignerException(114, "PersonDataType '"
                                + suKey + "' does not exist in data base.");
                    }
                    // Type IDs that PersonDataTypeDao reports as in range may not be stored as
                    // extended data; the message says they belong in the Person table.
                    if (PersonDataTypeDao.isIdInRange(personDataTypeId)) {
                        throw new SQLException(
                                "Associated standard PersonDataTypeId " +
                                        personDataTypeId.intValue()
                                        + " with PersonDataField '" + suKey
                                        + "'. It must be stored in the Person table instead.");
                    }

                    ExtPersonData newExtData = new ExtPersonData();
                    newExtData.setPersonDataTypeId(personDataTypeId);
                    newExtData.setContent(suVal);
                    // Extended data is only collected here and inserted once the person has an ID.
                    extPersonData2Insert.add(newExtData);
                }
                if( ! suKey.equalsIgnoreCase("UserStatus")) {
                    PersonDataType ptdi = ptdao.findByDescription(suKey, conn);
                    if (ptdi == null) {
                        throw new SecSignerException(114, "User data field "
                                + "to insert has an unsupported type '"
                                + suKey + "'.");

                    }
                    // validateUniqueness is called for each value with the org ID and the found
                    // type, before any row is written.
                    ptdao.validateUniqueness(null, ptdi, suVal, orgId, null, conn);
                }
            }
        }
        PersonDao pdao = new PersonDao(this.context, this.session);
        // A person without an ID is inserted; an existing person is updated only when a person
        // field changed.
        if (null == personData.getId()) {
            pdao.insert(personData, conn);
            Logger.debug("Inserted person with ID " + personData.getId() + ": " + personData);
        } else if (personDirty) {
            pdao.update(personData, conn);
            Logger.debug("Updated person " + personData.getId() + ": " + personData);
        }
        Long personDataId = personData.getId();
        ContactBl cdao = new ContactBl(this.context, this.session);

        contactData.setPersonId(personDataId);
        // A contact without a type gets ContactType.TYPE_1.
        if (null == contactData.getContactTypeId()) {
            contactData.setContactTypeId(ContactType.TYPE_1);
        }
        // A new contact is always inserted, even when no contact field was set, so each new person
        // gets a contact row.
        if (null == contactData.getContactId()) {
            cdao.insert(contactData, conn);
            Logger.verbose("Inserted contact " + contactData + " for person ID " + personDataId);
        } else if (contactDirty) {
            cdao.updateBoDefault(contactData, conn);
            Logger.verbose("Updated contact " + contactData + " for person ID " + personDataId);
        }
        // The extended data rows get the person ID only now, after the person row exists.
        ExtPersonDataDao epdao = new ExtPersonDataDao(this.context, this.session);
        Iterator it = extPersonData2Insert.iterator();
        while (it.hasNext()) {
            ExtPersonData continued = (ExtPersonData) it.next();
            continued.setPersonId(personDataId);
            epdao.insert(continued, conn);
            Logger.verbose("Inserted extPersonData " + continued.getContent() + " for person ID " + personDataId);
        }
        return personDataId;
    }

    /**
     * Builds an unsaved UserId from the request's certificates and a Person from its attributes. A
     * signature or an authentication certificate is required (status 112). Attribute errors,
     * including an unparseable birth date, are wrapped into SecPKIApiException 114. Unknown keys
     * are ignored here; insertPersonData handles them later.
     */
    private final UserId extractUserIdFromRequest(InsertUserRequest params, Connection conn)
                                throws SecSignerException, SecPKIApiException {
        byte[] signatureCert = params.getSigningCert();
        byte[] authCert = params.getCertificate();
        byte[] decryptCert = params.getEncryptionCert();
        byte[] attributeCert = params.getAttributeCertificate();
        KeyValuePair[] userData = params.getAttributes();
        if (null == signatureCert && null == authCert) {
            throw new SecSignerException(112,
                    "No signature certificate and no authentication certificate provided.");
        }
        int suCount = null == userData ? 0 : userData.length;
        UserId user2Insert = buildUserIdFromCertificates(signatureCert, authCert, decryptCert, attributeCert);
        Person somePerson = new Person();
        // One contact of type TYPE_1 is prepared and attached to the person only if a contact
        // field was set.
        Contact[] someContacts = new Contact[] { new Contact() };
        someContacts[0].setContactTypeId(ContactType.TYPE_1);
        boolean contactDirty = false;
        try {
            for (int i = 0; i < suCount; i++) {
                KeyValuePair suKvp = userData[i];
                if (null == suKvp) {
                    throw new SecSignerException(114, "Cannot extract person data from request "
                            + "since the " + i
                            + " entry in the UserDataField array is null.");
                }
                String suKey = suKvp.getName();
                String suVal = suKvp.getValue();
                // Throws when exactly one of name and value is null; when both are null the entry
                // passes and is skipped by the value check below.
                if ((null == suKey) == (null != suVal)) {
                    throw new SecSignerException(114, "Cannot extract person data from request "
                            + "since the length of data field array differs from data content array provided. "
                            + "Data field '" + suKey + "' has value '" + suVal + "'.");
                }
                // Empty values are skipped here, whereas insertPersonData only skips null values.
                if (null != suVal && !suVal.isEmpty()) {
                    if (suKey.equalsIgnoreCase("Vorname")) {
                        somePerson.setFirstName(suVal);
                    } else if (suKey.equalsIgnoreCase("Nachname")) {
                        somePerson.setLastName(suVal);
                    } else if (suKey.equalsIgnoreCase("Geburtsname")) {
                        somePerson.setBirthFamilyName(suVal);
                    } else if (suKey.equalsIgnoreCase("Geburtsdatum")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                        Date parsedBirthDate = sdf.parse(suVal);
                        somePerson.setBirthDate(parsedBirthDate);
                    } else if (suKey.equalsIgnoreCase("Geburtsort")) {
                        somePerson.setBirthPlace(suVal);
                    } else if (suKey.equalsIgnoreCase("Nationalitaet")) {
                        somePerson.setNationality(suVal);
                    } else if (suKey.equalsIgnoreCase("E-Mail")) {
                        somePerson.setEmail(suVal);
                    } else if (suKey.equalsIgnoreCase("Firma")) {
                        somePerson.setOrganizationName(suVal);
                    } else if (suKey.equalsIgnoreCase("Abteilung")) {
                        somePerson.setOrganizationUnit(suVal);
                    } else if (suKey.equalsIgnoreCase("Strasse")) {
                        contactDirty = true;
                        someContacts[0].setAddress1(suVal);
                    } else if (suKey.equalsIgnoreCase("Hausnummer")) {
                        contactDirty = true;
                        someContacts[0].setAddress1(someContacts[0].getAddress1() + " " + suVal);
                    } else if (suKey.equalsIgnoreCase("Postleitzahl")) {
                        contactDirty = true;
                        someContacts[0].setZipCode(suVal);
                    } else if (suKey.equalsIgnoreCase("Ort")) {
                        contactDirty = true;
                        someContacts[0].setCity(suVal);
                    } else if (suKey.equalsIgnoreCase("Land")) {
                        contactDirty = true;
                        Long countryId = getCountryId(suVal, conn);
                        someContacts[0].setCountryId(countryId);
                    } else if (suKey.equalsIgnoreCase("Telefon")) {
                        contactDirty = true;
                        someContacts[0].setTelNr(suVal);
                    }
                }
            }
        } catch (Exception e) {
            // The SecSignerException thrown above for a null entry is also caught here and
            // rewrapped with status 114.
            Logger.error(e);
            throw new SecPKIApiException(114, "Invalid data provided: " + e);
        }
        if (contactDirty) {
            somePerson.setContacts(someContacts);
        }
        user2Insert.setPerson(somePerson);
        return user2Insert;
    }

    /**
     * Creates a type-1 UserId holding one UserCertificate per given certificate, with type IDs 1
     * (signature), 2 (authentication), 4 (decryption) and 3 (attribute). Each certificate's ID is
     * computed from its content.
     */
    private static UserId buildUserIdFromCertificates(byte[] signatureCert, byte[] authCert,
                                byte[] decrypCert, byte[] attributeCert) {
        UserId user2Insert = new UserId();
        user2Insert.setUserIdTypeId(1L);
        UserCertificate sigin;
        if (null != signatureCert) {
            sigin = new UserCertificate();
            sigin.setCertificateTypeId(1L);
            sigin.setCertificate(signatureCert);
            PemUtils.computeCertificateId(sigin);
            user2Insert.addUserCertificate(sigin);
        }
        if (null != authCert) {
            sigin = new UserCertificate();
            sigin.setCertificateTypeId(2L);
            sigin.setCertificate(authCert);
            PemUtils.computeCertificateId(sigin);
            user2Insert.addUserCertificate(sigin);
        }
        // The decryption certificate is dropped when its subject user ID equals that of the
        // authentication certificate. If either certificate cannot be parsed, the exception is
        // logged and the decryption certificate is kept.
        if (null != decrypCert) {
            boolean notTheSame = true;
            try {
                X509Cert c1  = new X509Cert( authCert );
                X509Cert c2  = new X509Cert( decrypCert );
                notTheSame = ! ( c1.getSubject().getUserId().equals( c2.getSubject().getUserId()));
            } catch ( Exception e ) {
                Logger.error(e);
                Logger.info("Corrupt certificate format:" + e.getMessage());
            }
            if( notTheSame ) {
                sigin = new UserCertificate();
                sigin.setCertificateTypeId(4L);
                sigin.setCertificate(decrypCert);
                PemUtils.computeCertificateId(sigin);
                user2Insert.addUserCertificate(sigin);
            }
        }

        if (null != attributeCert) {
            sigin = new UserCertificate();
            sigin.setCertificateTypeId(3L);
            sigin.setCertificate(attributeCert);
            PemUtils.computeCertificateId(sigin);
            user2Insert.addUserCertificate(sigin);
        }
        return user2Insert;
    }

    /**
     * Finds the users of one org that match every given attribute. Person fields, contact fields
     * and extended data fields narrow a set of persons step by step, while Status and Certificate
     * keys narrow a set of user IDs. At the end the persons are mapped to their users, who must
     * also be in the user ID set if one was built. A criterion whose own query matches nothing
     * returns null rather than an empty array.
     */
    public UserId[] searchUserIds(Long orgId, KeyValuePair[] userData, Connection conn)
            throws SQLException, ParseException, SecSignerException {
        if (null == orgId) {
            throw new SecSignerException("Missing orgId in 'searchUserId' request.");
        }
        long orgIdL = orgId.intValue();
        // No criteria at all returns null, not every user of the org.
        if (null == userData || userData.length == 0) {
            return null;
        }
        Person somePerson = new Person();
        boolean stdFields = false;
        String stdData = "";
        Contact contact = new Contact();
        boolean contactFields = false;
        String contactData = "";
        // statusBasedUserIds is the set of user IDs from the status and certificate criteria; null
        // means no such criterion ran.
        Map<Long, UserId> statusBasedUserIds = null;
        List<String[]> extPersonFields = new ArrayList<>();
        String extData = "";
        UserStatus userStatus = null;
        UserCertificate userCertificate = null;
        for (int i = 0; i < userData.length; i++) {
            KeyValuePair userDataItem = userData[i];
            if (null == userDataItem) {
                throw new SecSignerException("Personal data field ["
                        + i + "] is empty.");
            }
            Logger.verbose("UserID search limited to '" + userDataItem.getName() + "'='" +
                    userDataItem.getValue() + "'");
            String suKey = userDataItem.getName();
            String suVal = userDataItem.getValue();
            // Standard person keys set fields of a single example Person; stdData only collects
            // them for the log line.
            if (suKey.equalsIgnoreCase("Vorname")) {
                stdFields = true;
                somePerson.setFirstName(suVal);
                stdData += " " + userDataItem + "=" + suVal;
            } else if (suKey.equalsIgnoreCase("Nachname")) {
                stdFields = true;
                somePerson.setLastName(suVal);
                stdData += " " + userDataItem + "=" + suVal;
            } else if (suKey.equalsIgnoreCase("Geburtsname")) {
                stdFields = true;
                somePerson.setBirthFamilyName(suVal);
                stdData += " " + userDataItem + "=" + suVal;
            } else if (suKey.equalsIgnoreCase("Geburtsdatum")) {
                stdFields = true;
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                Date parsedBirthDate = sdf.parse(suVal);
                somePerson.setBirthDate(parsedBirthDate);
                stdData += " " + userDataItem + "=" + suVal;
            } else if (suKey.equalsIgnoreCase("Geburtsort")) {
                stdFields = true;
                somePerson.setBirthPlace(suVal);
                stdData += " " + userDataItem + "=" + suVal;
            } else if (suKey.equalsIgnoreCase("Nationalitaet")) {
                stdFields = true;
                somePerson.setNationality(suVal);
                stdData += " " + userDataItem + "=" + suVal;
            } else if (suKey.equalsIgnoreCase("E-Mail")) {
                stdFields = true;
                somePerson.setEmail(suVal);
                stdData += " " + userDataItem + "=" + suVal;
            } else if (suKey.equalsIgnoreCase("Firma")) {
                stdFields = true;
                somePerson.setOrganizationName(suVal);
                stdData += " " + userDataItem + "=" + suVal;
            } else if (suKey.equalsIgnoreCase("Abteilung")) {
                stdFields = true;
                somePerson.setOrganizationUnit(suVal);
                stdData += " " + userDataItem + "=" + suVal;
            } else if (suKey.equalsIgnoreCase("Strasse")) {
                contactFields = true;
                contact.setAddress1(suVal);
                contactData += " " + userDataItem + "=" + suVal;
            } else if (suKey.equalsIgnoreCase("Hausnummer")) {
                contactFields = true;
                // Hausnummer appends to the street already set, as in insertPersonData, so the key
                // order matters here too.
                contact.setAddress1(contact.getAddress1() + " " + suVal);
                contactData += " " + userDataItem + "=" + suVal;
            } else if (suKey.equalsIgnoreCase("Postleitzahl")) {
                contactFields = true;
                contact.setZipCode(suVal);
                contactData += " " + userDataItem + "=" + suVal;
            } else if (suKey.equalsIgnoreCase("Ort")) {
                contactFields = true;
                contact.setCity(suVal);
                contactData += " " + userDataItem + "=" + suVal;
            } else if (suKey.equalsIgnoreCase("Land")) {
                contactFields = true;
                Long countryId = getCountryId(suVal, conn);
                contact.setCountryId(countryId);
                contactData += " " + userDataItem + "=" + suVal;
            } else if (suKey.equalsIgnoreCase("Telefon")) {
                contactFields = true;
                contact.setTelNr(suVal);
                contactData += " " + userDataItem + "=" + suVal;
            } else if (suKey.equalsIgnoreCase("Status")) {
                Long suValId = null;
                // Status words are matched case-insensitively. "active" or any value ending in
                // "_active" maps to 1, an irrecoverably locked value maps to 3, any other value
                // ending in "locked" maps to 2, and
                // "inactive"/"notactive" maps to 0.
                String statusValue = suVal.trim().toLowerCase();
                // Examples: 'Active' gives 1, 'USER_LOCKED' gives 2, 'inactive' gives 0 and
                // 'irrecoverably_locked' gives 3. An unknown word is logged and adds no status
                // criterion.
                if (!statusValue.equalsIgnoreCase("active") && ! statusValue.endsWith("_active")) {
                    if ( statusValue.endsWith("locked") && !statusValue.endsWith("irrecoverably_locked")
                            && !statusValue.equalsIgnoreCase("irrecoverablylocked")) {
                        suValId = Long.valueOf(2L);
                    } else if ( statusValue.endsWith("inactive") || statusValue
                            .equalsIgnoreCase("notactive")) {
                        suValId = Long.valueOf(0L);
                    } else if ( statusValue.endsWith("irrecoverably_locked") || statusValue
                            .equalsIgnoreCase("irrecoverablylocked")) {
                        suValId = Long.valueOf(3L);
                    } else {
                        Logger.error("Desired user status '" + suVal + "' cannot be interpreted correctly.");
                    }
                } else {
                    suValId = Long.valueOf(1L);
                }

                if (null != suValId) {
                    userStatus = new UserStatus();
                    userStatus.setUserStatusTypeId(suValId);
                }
            } else if (suKey.equalsIgnoreCase("CertificateSerialnumber")) {
                if (null == userCertificate) {
                    userCertificate = new UserCertificate();
                }

                // All Certificate keys fill one example certificate, which the first of them
                // creates.
                userCertificate.setSerialNumber(suVal);
            } else if (suKey.equalsIgnoreCase("Certificate")) {
                if (null == userCertificate) {
                    userCertificate = new UserCertificate();
                }

                // The Certificate value is Base64-decoded into the certificate bytes.
                userCertificate.setCertificate(Base64Codec.decode(suVal));
            } else if (suKey.equalsIgnoreCase("CertificateType")) {
                int suValX = -1;
                String typeValue = suVal.trim();
                // Examples: 'Signature' gives 1, 'authentication' gives 2, 'encryption' gives 4
                // and 'attribute' gives 3; prefixes are compared lower-cased.
                if (!typeValue.equalsIgnoreCase("identity") && !typeValue.toLowerCase().startsWith("sig")) {
                    if (!typeValue.equalsIgnoreCase("utility") && !typeValue.toLowerCase().startsWith("auth")) {
                        if (!typeValue.equalsIgnoreCase("decrypt") && !typeValue.toLowerCase().startsWith("encr")) {
                            if (typeValue.equalsIgnoreCase("attribute")) {
                                suValX = 3;
                            } else {
                                Logger.error("Desired user certificate type '" + suVal +
                                        "' cannot be interpreted correctly.");
                            }
                        } else {
                            suValX = 4;
                        }
                    } else {
                        suValX = 2;
                    }
                } else {
                    suValX = 1;
                }
                if (suValX >= 0) {
                    if (null == userCertificate) {
                        userCertificate = new UserCertificate();
                    }
                    userCertificate.setCertificateTypeId((long) suValX);
                }
            } else if (suKey.equalsIgnoreCase("CertificateIssuerCommonName")) {
                if (null == userCertificate) {
                    userCertificate = new UserCertificate();
                }
                userCertificate.setIssuerCommonName(suVal);
            } else if (suKey.equalsIgnoreCase("CertificateSubjectCommonName")) {
                if (null == userCertificate) {
                    userCertificate = new UserCertificate();
                }
                userCertificate.setSubjectCommonName(suVal);
            } else if (suKey.equalsIgnoreCase("CertificateTrustedCAId")) {
                // A non-numeric CA ID is logged and adds no criterion.
                try {
                    Long trustedCid = Long.valueOf(suVal.trim());
                    if (null == userCertificate) {
                        userCertificate = new UserCertificate();
                    }
                    userCertificate.setTrustedCAId( trustedCid );
                } catch (Exception e) {
                    Logger.error("Desired certificate trusted CA Id '" + suVal +
                            "' cannot be interpreted correctly.");
                }
            } else {
                // Any other key becomes an extended data criterion, matched later by its
                // description.
                extPersonFields.add(new String[] { suKey, suVal });
                extData = extData + " " + userDataItem + "=" + suVal;
            }
        }
        // stdDataFound holds the persons that still match; null means no person criterion has run
        // yet.
        Map<Long, Person> stdDataFound = null;
        if (stdFields) {
            PersonDao pdao = new PersonDao(this.context, this.session);
            // All standard fields are matched together in one Person example query.
            List persons = pdao.findByExample(somePerson, conn);
            if (persons.isEmpty()) {
                Logger.verbose("UserID search: No user with specified person data found.");
                return null;
            }
            Logger.verbose("Found " + persons.size() +
                    " person(s) with given standard data" + stdData + ".");
            stdDataFound = new HashMap<>();
            Iterator it = persons.iterator();

            while (it.hasNext()) {
                somePerson = (Person) it.next();
                stdDataFound.put(somePerson.getId(), somePerson);
                Logger.trace(somePerson.getFirstName() + " " + somePerson.getLastName() +
                        " matches all standard data field requirements.");
            }
        }
        if (contactFields) {
            ContactBl cbl = new ContactBl(this.context, this.session);
            List stdContacts = cbl.findByExample(contact, conn);

            if (stdContacts.isEmpty()) {
                Logger.verbose("UserID search: No user with specified contact data found.");
                return null;
            }

            Logger.verbose("Found " + stdContacts.size() + " person(s) with given contact data" + contactData + ".");
            Map<Long, Person> persons2 = new HashMap<>();
            for (Iterator it = stdContacts.iterator(); it.hasNext();) {
                Contact continued = (Contact) it.next();
                Long contactRelatedPersonId = continued.getPersonId();
                // A contact is kept only if its person was also found by the standard fields, when
                // there were any. The kept persons replace the person set.
                if (null == stdDataFound || stdDataFound.containsKey(contactRelatedPersonId)) {
                    Logger.trace(somePerson.getFirstName() + " " + somePerson.getLastName() + " matches standard and contact data field requirements.");
                    persons2.put(continued.getPersonId(), continued.getPerson());
                } else {
                    Logger.trace(somePerson.getFirstName() + " " + somePerson.getLastName() + " does not match all standard and contact data field requirements.");
                }
            }

            stdDataFound = persons2;
        }
        int extFieldsCount = extPersonFields.size();
        if (extFieldsCount > 0) {
            ExtPersonDataDao epdao = new ExtPersonDataDao(this.context, this.session);
            PersonDao pdao2 = new PersonDao(this.context, this.session);
            Map<Long, Person> personsFound2 = new HashMap<>();

            // Only the first known extended field may add persons that are not yet found.
            boolean firstField = true;
            // The first usable field seeds the set and later fields intersect it. For example,
            // field A matching persons {1, 2} and field B matching {2, 3} leaves {2}; a field with
            // no rows at all returns null.
            for (String[] continued : extPersonFields) {
                String extPersonDescr = continued[0];
                Long typeId = (new PersonDataTypeDao(this.context, this.session)).findIdByDescription(conn, extPersonDescr);
                // An unknown field description is only warned about.
                if (null == typeId) {
                    Logger.warn("UserID search: Personal data field '" + extPersonDescr + "' is unknown und will be ignored.");
                } else {
                    ExtPersonData epd = new ExtPersonData();
                    epd.setPersonDataTypeId(typeId);
                    epd.setContent(continued[1]);
                    List persons = epdao.findByExample(epd, conn);
                    if (persons.isEmpty()) {
                        Logger.verbose("UserID search: No user with '" + extPersonDescr + "'='" + continued[1] + "' found.");
                        return null;
                    }

                    Logger.verbose("Found " + persons.size() + " person(s) with given extended data" + extData + ".");
                    Map<Long, Person> fieldFound = new HashMap<>();
                    Iterator it = persons.iterator();

                    while (it.hasNext()) {
                        ExtPersonData epdi = (ExtPersonData) it.next();
                        Long epdPersonId = epdi.getPersonId();
                        if (null == epdPersonId) {
                            throw new SQLException("Data base corrupt: ExtPersonData entry with ID " + epdi.getId() + " does not reference a personID.");
                        }

                        somePerson = pdao2.getById(epdPersonId, conn);
                        if (null == somePerson) {
                            throw new SQLException("Data base corrupt: PersonID " + epdPersonId + " is referenced in ExtPersonData table but does not exist.");
                        }

                        // A person is kept only if all earlier person criteria matched it and,
                        // after the first extended field, all earlier extended fields did too.
                        if (null != stdDataFound && !stdDataFound.containsKey(epdPersonId)) {
                            Logger.trace(somePerson.getFirstName() + " " + somePerson.getLastName() + " does not match all other requirements checked so far.");
                        } else if (!firstField && !personsFound2.containsKey(epdPersonId)) {
                            Logger.trace(somePerson.getFirstName() + " " + somePerson.getLastName() + " does not match all other requirements checked so far.");
                        } else {
                            Logger.trace(somePerson.getFirstName() + " " + somePerson.getLastName() + " matches all other requirements checked so far.");
                            fieldFound.put(epdPersonId, somePerson);
                        }
                    }
                    personsFound2 = fieldFound;
                }
                firstField = false;
            }

            stdDataFound = personsFound2;
        }

        if (userStatus != null) {
            // Status rows of the requested type are each resolved to their user, who is kept only
            // if in the requested org.
            List userStatusFound = findByExample(userStatus, conn);

            if (userStatusFound.isEmpty()) {
                Logger.verbose("UserID search: No user with specified user status " + userStatus.getUserStatusTypeId() + " found.");
                return null;
            }

            long matchCount = 0L;
            statusBasedUserIds = new HashMap<>();

            for (Iterator it = userStatusFound.iterator(); it.hasNext();) {
                UserStatus us = (UserStatus) it.next();
                Long foundUserIdId = us.getUserIdId();
                UserId currentUser = getById( foundUserIdId, conn);
                Long currentOrgId = currentUser.getOrgId();
                if (currentOrgId.intValue() == orgIdL) {
                    UserId foundUser = new UserId();
                    foundUser.setId(foundUserIdId);
                    foundUser.setOrgId(currentOrgId);
                    foundUser.setPersonId(currentUser.getPersonId());
                    foundUser.setUserIdTypeId(currentUser.getUserIdTypeId());
                    // Keyed by user ID, so several status rows of one user collapse into a single
                    // entry.
                    statusBasedUserIds.put(foundUserIdId, foundUser);
                    ++matchCount;
                }
            }

            Logger.verbose("Found " + matchCount + " userId(s) with given user status " + userStatus
                    .getUserStatusTypeId() + ".");
        }

        List foundCertificates;
        if (null != userCertificate) {
            foundCertificates = null;
            int i;
            UserCertificateManager cm;
            int[] default_types;
            // With a type, or without certificate bytes, a single example search is made.
            // Certificate bytes are turned into the ID and then cleared, so the ID and the other
            // fields are what gets matched.
            if (null == userCertificate.getCertificate() || null != userCertificate
                    .getCertificateTypeId()) {
                if (null != userCertificate.getCertificate()) {
                    Logger.trace("Found certificate.");
                    PemUtils.computeCertificateId(userCertificate);
                    userCertificate.setCertificate(null);
                }
                cm = new UserCertificateManager(this.context, this.session);
                foundCertificates = cm.findByExample(userCertificate, conn);
            } else {
                // Without a given type try the certificate as authentication, signature and encryption certificate.
                default_types = new int[] { 2, 1, 4 };

                for (i = 0; i < default_types.length; i++) {
                    UserCertificate smpCert = new UserCertificate();
                    smpCert.setCertificate(userCertificate.getCertificate());
                    smpCert.setCertificateTypeId((long) default_types[i]);
                    PemUtils.computeCertificateId(smpCert);
                    smpCert.setCertificate(null);
                    cm = new UserCertificateManager(this.context, this.session);
                    foundCertificates = cm.findByExample(smpCert, conn);
                    if (!foundCertificates.isEmpty()) {
                        if (foundCertificates.size() > 1) {
                            Logger.verbose("Found more than one user with given certificate. You may want to specify the certficate type.");
                        }
                        break;
                    }
                }
            }

            if (null == foundCertificates || foundCertificates.isEmpty()) {
                Logger.verbose("UserID search: No user with specified user certficate data found.");
                return null;
            }

            Logger.verbose("Found " + foundCertificates.size() + " certificate(s) with given user certificate data.");
            List<UserId> foundUserIds;
            foundUserIds = new ArrayList<>();
            UserCrtBelongsToDao bdcu = new UserCrtBelongsToDao(this.context, this.session);

            UserCertificate cert;
            for (Iterator it = foundCertificates.iterator(); it.hasNext(); ) {
                cert = (UserCertificate) it.next();
                Long hashCrt = cert.getHashCertificate();
                // The users linked to each found certificate are kept only if they belong to the
                // requested org.
                for (UserId userId : bdcu.getUserIdsByCertificate(hashCrt, conn)) {
                    if (userId.getOrgId().intValue() == orgIdL) {
                        foundUserIds.add( userId );
                        Logger.trace("UserID " + userId + " matches given user certificate data.");
                    }
                }
            }
            Map<Long, UserId> certsBasedUserIds = new HashMap<>();
            for (Iterator it = foundUserIds.iterator(); it.hasNext();) {
                UserId userId = (UserId) it.next();
                Long userIdNumber = userId.getId();
                // With a status criterion, only users also found by status remain, and the result
                // replaces the status set.
                if (null == statusBasedUserIds || statusBasedUserIds.containsKey(userIdNumber)) {
                    certsBasedUserIds.put(userIdNumber, userId);
                }
            }
            statusBasedUserIds = certsBasedUserIds;
        }

        // Without any person criterion, the user set from status and certificate is the answer,
        // possibly an empty array.
        if (!stdFields && !contactFields && extFieldsCount < 1 && null != statusBasedUserIds) {
            return statusBasedUserIds.values().toArray(new UserId[0]);
        } else if (null == stdDataFound) {
            Logger.verbose("UserID search: Could not find any user with given personal data fields.");
            return null;
        } else if (stdDataFound.isEmpty()) {
            Logger.verbose("UserID search: No users with specified data found.");
            return null;
        } else {
            List<UserId> usersFound = new ArrayList<>();

            for (Person foundPerson : stdDataFound.values()) {
                UserId userIdWithUserData = new UserId();
                userIdWithUserData.setPersonId(foundPerson.getId());
                List userMatchings = findByExample(userIdWithUserData, conn);

                for (Iterator it = userMatchings.iterator(); it.hasNext();) {
                    UserId userFound = (UserId) it.next();
                    Long oid = userFound.getOrgId();
                    // Users are kept if they are in the org and, when a status or certificate
                    // criterion ran, also in that set; the loaded person is attached to each.
                    if (oid != null && oid.intValue() == orgIdL && (statusBasedUserIds == null || statusBasedUserIds.containsKey(userFound.getId()))) {
                        userFound.setPerson(foundPerson);
                        usersFound.add(userFound);
                    }
                }
            }

            return usersFound.toArray(new UserId[0]);
        }
    }

    /**
     * Resolves a country given by name, shortName2 or shortName3 to its ID, tried in that order
     * with exact, case-sensitive map keys. Null or empty input returns null, and anything not
     * found throws. All three maps are loaded together from the Country table on first use and
     * kept for this instance; an empty table leaves them null, so every later call queries again
     * and then throws.
     */
    public Long getCountryId(String countryName, Connection conn) throws SecSignerException {
        if(StringUtil.isNullOrEmpty(countryName)){
            return null;
        }
        if (null == countryIdsByName) {
            CountryBl cv = new CountryBl(this.context, this.session);
            Country search = new Country();
            List countries;
            try {
                countries = cv.findByExample(search, conn);
            } catch (SQLException e) {
                throw new SecSignerException("Could not get country list from data base: " + e);
            }
            if (!countries.isEmpty()) {
                this.countryIdsByName = new HashMap<>();
                this.countryIdsByShortName2 = new HashMap<>();
                this.countryIdsByShortName3 = new HashMap<>();
                for (Iterator it = countries.iterator(); it.hasNext(); ) {
                    Country nextCountry = (Country) it.next();
                    Long id = nextCountry.getId();
                    this.countryIdsByName.put(nextCountry.getName(), id);
                    // When several countries share a key, the one read last is kept in that map.
                    this.countryIdsByShortName2.put(nextCountry.getShortName2(), id);
                    this.countryIdsByShortName3.put(nextCountry.getShortName3(), id);
                }
            }
        }
        Long id = (null == this.countryIdsByName) ? null : this.countryIdsByName.get(countryName);
        if (id == null) {
            Logger.verbose("Country '" + countryName + "' not found as name. Check shortName2.");
            id = (null == this.countryIdsByShortName2) ? null : this.countryIdsByShortName2.get(countryName);
        }
        if (id == null) {
            Logger.verbose("Country '" + countryName + "' not found as name or shortName2. Check shortName3.");
            id = (null == this.countryIdsByShortName3) ? null : this.countryIdsByShortName3.get(countryName);
        }
        if (null == id) {
            throw new SecSignerException("Country '" + countryName + "' is not listed in data base.");
        }
        return id;
    }

    /**
     * Maps a PersonDataType description to its ID from a per-instance cache filled on first use;
     * unknown descriptions give null. The five address keys are added with ID -1 after the table
     * rows, replacing any table entry with the same description.
     */
    private final Long getPersonDataTypeId(String personDataTypeDescription, Connection conn) throws SQLException {
        if (null == this.personDataTypeIdsByDescription) {
            PersonDataTypeDao ptDao = new PersonDataTypeDao(this.context, this.session);
            PersonDataType search = new PersonDataType();
            List typeList = ptDao.findByExample(search, conn);
            if (!typeList.isEmpty()) {
                this.personDataTypeIdsByDescription = new HashMap<>();
                for (Iterator it = typeList.iterator(); it.hasNext();) {
                    PersonDataType pdt = (PersonDataType) it.next();
                    String id = pdt.getDescription();
                    Long id2 = pdt.getId();
                    this.personDataTypeIdsByDescription.put(id, id2);
                }
                // Address fields are stored in the Contact table.
                Long dotFive = Long.valueOf(-1L);
                this.personDataTypeIdsByDescription.put("Strasse", dotFive);
                this.personDataTypeIdsByDescription.put("Hausnummer", dotFive);
                this.personDataTypeIdsByDescription.put("Postleitzahl", dotFive);
                this.personDataTypeIdsByDescription.put("Ort", dotFive);
                this.personDataTypeIdsByDescription.put("Land", dotFive);
            }
        }
        if (null != this.personDataTypeIdsByDescription) {
            return this.personDataTypeIdsByDescription.get(personDataTypeDescription);
        }
        return null;
    }

    /**
     * Reads the per-org user configuration that supplies the initial user and SecSign statuses.
     */
    private final UserConfig getUserConfig(Long orgId, Connection conn) throws SecSignerException, SQLException {
        UserConfigDao dao = new UserConfigDao(this.context, this.session);
        return dao.findConfig(orgId, conn);
    }

    /**
     * Deletes a user together with its dependent rows: history, workflow and archive data,
     * statuses, roles, reminders, soft-key data, signatures, PIN data, TLS sessions, certificates,
     * ID profiles, remote signature accounts and timestamp quotas. Then it deletes the user row
     * and finally its person with contacts and extended data. Dependents go first, and the person
     * goes last because the user row refers to it by ID. Returns 105 for a missing request or user
     * ID and 0 otherwise; a failing step throws.
     */
    public AckOnlyResponse deleteUserId(DeleteUserIdRequest parame, Connection conn)
                                            throws SQLException, SecSignerException, BoException {
        AckOnlyResponse res = new AckOnlyResponse();
        // A null request also ends with status 105, through the final return.
        if (null == parame) {
            res.setStatusCode(105);
            res.setStatusMsg("missing object welroren.secpki.bo.ReqDeleteUserId in request");
        } else if (null == parame.getUserId()) {
            res.setStatusCode(105);
            res.setStatusMsg("missing request data: UserIdId missing");
            return res;
        } else {
            Integer p = parame.getUserId();
            long lp = p.longValue();
            Long userIdId = Long.valueOf(lp);

            EmailSignUserIdDao esUserIdDao = new EmailSignUserIdDao(this.context, this.session);
            UserStatusDao usDao = new UserStatusDao(this.context, this.session);
            UserStatusShadowDao usSh = new UserStatusShadowDao(this.context, this.session);
            UserRoleDao urdao = new UserRoleDao(this.context, this.session);
            PinAccountService pas = new PinAccountService(this.context, this.session);
            SecSignatureService sigSer= new SecSignatureService(this.context, this.session);
            PluginRegDao prDao = new PluginRegDao(this.context, this.session);
            AccessTokenDao atDao = new AccessTokenDao(this.context, this.session);
            UserReminderDao urDao = new UserReminderDao(this.context, this.session);
            TransRelHstryBl trlh = new TransRelHstryBl(this.context, this.session);

            // The user is loaded first to learn its person and org for the later steps.
            UserId readUser = findUserId(userIdId, conn);
            Long personId = readUser.getPersonId();

            EmailSignUserId esUserIdRem = new EmailSignUserId();
            esUserIdRem.setSignUserIdId(userIdId);
            long nmbrEsUsRmvd = esUserIdDao.delete(esUserIdRem, conn);
            Logger.verbose("Removed " + nmbrEsUsRmvd + " entries from EmailSignUserId table in order to delete useridid \'" + userIdId +  "\'" );

            deleteBbsExportHistory(userIdId, conn);
            deleteRemoteSigHistory(userIdId, conn);
            deleteSmsHistory(userIdId, conn);
            deleteIdentVerifyHistory(userIdId, conn);
            deleteWorkflowData(userIdId, conn);
            deleteArchivePortfolios(userIdId, conn);
            deleteUserStatusHistory(userIdId, conn);

            long nmbrTrlhRmvd = trlh.deleteByUserId(userIdId, conn);
            Logger.verbose("Removed " + nmbrTrlhRmvd + " entries from TransRelHstry table in order to delete useridid \'" + userIdId +  "\'" );

            // Status shadows are deleted for the user's own org, before the status rows
            // themselves.
            long nmbrUserStShRmvd = usSh.deleteShadowsByUserIdAndOrg(userIdId, readUser.getOrgId(), conn);
            Logger.verbose("Removed " + nmbrUserStShRmvd + " entries from UserStatusShadow table in order to delete useridid \'" + userIdId +  "\'");


            UserStatus usRem = new UserStatus();
            usRem.setUserIdId(userIdId);
            long nmbrStRm = usDao.delete(usRem, conn);
            Logger.verbose("Removed " + nmbrStRm + " entries from UserStatus table in order to delete useridid \'" + userIdId +  "\'" );

            UserRole urdr = new UserRole();
            urdr.setUserIdId(userIdId);
            long nmbrRolesRem = urdao.delete(urdr, conn);
            Logger.verbose("Removed " + nmbrRolesRem + " entries from UserRole table in order to delete useridid \'" + userIdId +  "\'" );

            UserReminder where = new UserReminder();
            where.setUserIdId(userIdId);
            long nmbrReminderRem = urDao.delete(where, conn);
            Logger.verbose("Removed " + nmbrReminderRem + " entries from UserReminder table in order to delete useridid \'" + userIdId +  "\'" );

            deleteSoftKeyData(userIdId, conn);
            SecSignature secSig = new SecSignature();
            secSig.setUserId(userIdId);
            long nmbrSigsRemoved = sigSer.delete(secSig, conn);
            Logger.verbose("Removed " + nmbrSigsRemoved + " entries from SecSignature table in order to delete useridid \'" + userIdId +  "\'" );

            Pin pin2Rem = new Pin();
            pin2Rem.setUserIdId(userIdId);
            // PIN rows are read before they are deleted, so the first PIN's ID can select the
            // PluginReg rows; only that first PIN is used.
            List pins = pas.findByExample(pin2Rem, conn);
            if( ! pins.isEmpty() ) {
                PluginReg prem = new PluginReg();
                prem.setPinId(((Pin) pins.get(0)).getId());
                long nmbrPlgRegsRemoved = prDao.delete(prem, conn);
                Logger.verbose("Removed " + nmbrPlgRegsRemoved + " entries from PluginReg table in order to delete " +
                        "useridid \'" + userIdId +  "\'" );

                long nmbrAccTokRemoved = atDao.delete(prem, conn);
                Logger.verbose("Removed " + nmbrAccTokRemoved + " entries from AccessToken table in order to delete " +
                        "useridid \'" + userIdId +  "\'" );
            }
            Pin pin2Rem1 = new Pin();
            pin2Rem1.setUserIdId(userIdId);
            // All PIN rows of the user are deleted here, whether or not any were found above.
            long nmbrPinsRemoved = pas.delete(pin2Rem1, conn);
            Logger.verbose("Removed " + nmbrPinsRemoved + " entries from Pin table in order to delete useridid \'" + userIdId +  "\'" );

            TLSSessionDao tlsdao = new TLSSessionDao(this.context, this.session);
            TLSSession tls2rem = new TLSSession();
            tls2rem.setUserIdId(userIdId);

            long tlsRm = tlsdao.delete(tls2rem, conn);
            Logger.verbose("Removed " + tlsRm + " entries from TLSSession table in order to delete useridid \'" + userIdId +  "\'" );

            // Certificates go after the other user data and before the user row.
            deleteUserCertificates(userIdId, conn);
            deleteIdProfileData(userIdId, readUser.getOrgId(), conn);
            deleteRemSigProvAccnt(userIdId, conn);
            deleteTimestampQuota(userIdId, conn);

            UserId rem = new UserId();
            rem.setId(userIdId);
            long ndm1 = delete(rem, conn);
            Logger.verbose("Removed " + ndm1 + " entries from UserId table in order to delete useridid \'" + userIdId + "\'");

            if (null != personId) {
                // The person is deleted after the user row; a user without a person skips this
                // step.
                deletePersonData(personId, readUser.getOrgId(), conn);
            }

            res.setStatusCode(0);
            res.setStatusMsg("OK");
        }
        return res;
    }

    /**
     * Deletes all IdentVerifyHstry rows of the user and logs how many were removed.
     */
    public void deleteIdentVerifyHistory(Long userIdId, Connection conn)
            throws SecSignerException, SQLException {
        IdentVerifyHstryDao ivHistDao = new IdentVerifyHstryDao(this.context, this.session);
        IdentVerifyHstry ivHistDel = new IdentVerifyHstry();
        ivHistDel.setUserIdId(userIdId);
        long nmbrSmsHstRemoved = ivHistDao.delete(ivHistDel, conn);
        Logger.verbose("Removed " + nmbrSmsHstRemoved + " entries from IdentVerifyHstry table for UserIdId '" + userIdId + "'" );
    }

    /**
     * Deletes all SmsHistory rows of the user and logs how many were removed.
     */
    public void deleteSmsHistory(Long userIdId, Connection conn)
            throws SecSignerException, SQLException {
        SmsHistoryDao smdao = new SmsHistoryDao(this.context, this.session);
        SmsHistory where3 = new SmsHistory();
        where3.setUserId(userIdId);
        long nmbrSmsHstRemoved = smdao.delete(where3, conn);
        Logger.verbose("Removed " + nmbrSmsHstRemoved + " entries from SmsHistory table for UserIdId '" + userIdId + "'" );
    }

    /**
     * Deletes all RemoteSigHstry rows of the user and logs how many were removed.
     */
    public void deleteRemoteSigHistory(Long userIdId, Connection conn)
                                throws SecSignerException, SQLException {
        RemoteSigHstryManager rhDao = new RemoteSigHstryManager(this.context, this.session);
        RemoteSigHstry where2 = new RemoteSigHstry();
        where2.setUserIdId(userIdId);
        long nmbrRemSigHstRemoved = rhDao.delete(where2, conn);
        Logger.verbose("Removed " + nmbrRemSigHstRemoved + " entries from RemoteSigHstry table for UserIdId '" + userIdId + "'" );
    }

    /**
     * Deletes all BBSExportHstry rows of the user and logs how many were removed.
     */
    public void deleteBbsExportHistory(Long userIdId, Connection conn)
            throws SecSignerException, SQLException {
        BbsExportHistDao bdx = new BbsExportHistDao(this.context, this.session);
        BBSExportHstry where1 = new BBSExportHstry();
        where1.setUserIdId(userIdId);
        long nmbrBbsHstRemoved = bdx.delete(where1, conn);
        Logger.verbose("Removed " + nmbrBbsHstRemoved + " entries from BBSExportHstry table for UserIdId '" + userIdId + "'" );
    }

    /**
     * Deletes all UserStatusHistory rows of the user and logs how many were removed.
     */
    public void deleteUserStatusHistory(Long userIdId, Connection conn)
            throws SecSignerException, SQLException {
        UserStatusHistoryDao use = new UserStatusHistoryDao(this.context, this.session);
        UserStatusHistory where1 = new UserStatusHistory();
        where1.setUserIdId(userIdId);
        long nmbrHstRemoved = use.delete(where1, conn);
        Logger.verbose("Removed " + nmbrHstRemoved + " entries from UserStatusHistory table for UserIdId '" + userIdId + "'" );
    }

    /**
     * Deletes all RemSigProvAccnt rows of the user and logs how many were removed.
     */
    public void deleteRemSigProvAccnt(Long userIdId, Connection conn)
            throws SecSignerException, SQLException {
        RemSigProvAccntBo rspda = new RemSigProvAccntBo(this.context, this.session);
        RemSigProvAccnt boRem = new RemSigProvAccnt();
        boRem.setUserIdId(userIdId);
        long removed = rspda.delete(boRem, conn);
        Logger.verbose("Removed " + removed + " entries from RemSigProvAccnt table for UserIdId '" + userIdId + "'" );
    }

    /**
     * Deletes every certificate link of the user and, for each link, the certificate row with that
     * hash; a user without links only produces a log line. Each link is deleted before its
     * certificate row.
     */
    public void deleteUserCertificates(Long userIdId, Connection conn)
            throws SQLException, SecSignerException {
        UserCertificateManager certDao = new UserCertificateManager(this.context, this.session);
        UserCrtBelongsToDao ubDao = new UserCrtBelongsToDao(this.context, this.session);
        UserCrtBelongsTo ub = new UserCrtBelongsTo();
        ub.setUserIdId(userIdId);
        List userCrts = ubDao.findByExample(ub, conn);
        if( userCrts.isEmpty()) {
            Logger.verbose("Did not find any certificates for userID " + userIdId);
        } else {
            Logger.info("Deleting " + userCrts.size() + " certificates of userID " + userIdId);
            for( Iterator it = userCrts.iterator(); it.hasNext(); ) {
                UserCrtBelongsTo ri = (UserCrtBelongsTo) it.next();
                UserCrtBelongsTo ubc = new UserCrtBelongsTo();
                ubc.setHashCertificate(ri.getHashCertificate());
                ubc.setUserIdId(ri.getUserIdId());
                UserCertificate cbc = new UserCertificate();
                cbc.setId(ri.getHashCertificate());
                long nmbClentries1 = ubDao.delete(ubc, conn);
                Logger.verbose("Removed " + nmbClentries1 + " UserCrtBelongsTo rows for hashCertificate " + ri.getHashCertificate());
                long nmbClentries2 = certDao.delete(cbc, conn);
                Logger.verbose("Removed " + nmbClentries2 + " UserCertificate rows for hashCertificate " + ri.getHashCertificate());
            }
        }
    }

    /**
     * Deletes the user's SoftKeyCACert rows, then the user's SoftSignUnit rows.
     */
    public void deleteSoftKeyData(Long userIdId, Connection conn)
            throws SecSignerException, SQLException {
        SoftKeyCACertDao skcDao = new SoftKeyCACertDao(this.context, this.session);
        SoftSignUnitDao skDao = new SoftSignUnitDao(this.context, this.session);
        SoftKeyCACert sd1 = new SoftKeyCACert();
        sd1.setUserIdId(userIdId);
        long nmbResRem = skcDao.delete(sd1, conn);
        Logger.verbose("Removed " + nmbResRem + " entries from SoftKeyCACert table for UserIdId '" + userIdId + "'" );

        SoftSignUnit where = new SoftSignUnit();
        where.setUserIdId(userIdId);
        long nmbResRem1 = skDao.delete((BusinessObject) where, conn);
        Logger.verbose("Removed " + nmbResRem1 + " entries from SoftSignUnit table for UserIdId '" + userIdId + "'" );
    }

    /**
     * Removes a user's workflow data. This covers the notes and document history of the user's
     * workflow history entries, the history entries themselves, the steps the user signs with
     * their signer rows, portfolio steps with their signer rows, and the access, admin, manager,
     * portfolio manager and observer rows. Portfolio metadata keeps its rows, with the user ID set
     * to null. A null user ID throws before anything is deleted.
     */
    public void deleteWorkflowData(Long useridid, Connection conn) throws BoException, SecSignerException, SQLException, AttributeNotFoundException, DisallowedAttributeException {

        if( null == useridid) {
            throw new SecSignerException("Cannot delete workflow data for userid. UserIdId is null.");
        }

        WorkflowHistoryService whdao = new WorkflowHistoryService(this.context, this.session);
        WorkflDocHistoryDao wdhdao = new WorkflDocHistoryDao(this.context, this.session);
        WorkflowStepDao wfslao = new WorkflowStepDao(this.context, this.session);
        WorkflStepSignerDao wfssdao = new WorkflStepSignerDao(this.context, this.session);
        WorkflowPfStepSignerDao wfps = new WorkflowPfStepSignerDao(this.context, this.session);
        WorkflowManagerService wm = new WorkflowManagerService(this.context, this.session);
        WorkflPfManagerDao wmpf = new WorkflPfManagerDao(this.context, this.session);
        WorkflPfObserverDao wpfObsDao = new WorkflPfObserverDao(this.context, this.session);
        WorkflPfMetaDataDao pfmdd = new WorkflPfMetaDataDao(this.context, this.session);

        WorkflowHistory pfHist = new WorkflowHistory();
        pfHist.setId(Long.valueOf( 1L ));

        // Sub select of the workflow history IDs of the user
        WorkflowHistory userWhist = new WorkflowHistory();
        userWhist.setUserId(useridid);
        userWhist.remove(pfHist);
        userWhist.setTableNameForNestedSelect("WorkflowHistory");

        WorkflNotesHistory wfnhdo = new WorkflNotesHistory();
        // Notes and document history are deleted through the nested select before the history
        // rows, because afterwards the nested select would find no rows of the user.
        wfnhdo.addCondition("workflowHistoryId", 12, userWhist);
        long nmbWfnotHstR = whdao.delete(wfnhdo, conn);
        Logger.verbose("Removed " + nmbWfnotHstR + " entries from WorkflNotesHistory table for UserIdId'" + useridid + "'" );

        WorkflDocHistory wfdho = new WorkflDocHistory();
        wfdho.addCondition("workflowHistoryId", 12, userWhist);
        long nmbWfDocHstR = wdhdao.delete(wfdho, conn);
        Logger.verbose("Removed " + nmbWfDocHstR + " entries from WorkflDocHistory table for UserIdId '" + useridid + "'" );

        WorkflowHistory wfH2Del = new WorkflowHistory();
        wfH2Del.setUserId(useridid);
        long nmbResRem = whdao.delete(wfH2Del, conn);
        Logger.verbose("Removed " + nmbResRem + " entries from WorkflowHistory table for UserIdId '" + useridid + "'" );

        WorkflStepSigner ss = new WorkflStepSigner();
        ss.setUserIdId(useridid);
        List stepSigners = wfssdao.findByExample(ss, conn);
        if( ! stepSigners.isEmpty() ){
            for( Iterator it = stepSigners.iterator(); it.hasNext(); ) {
                WorkflStepSigner ssi = (WorkflStepSigner) it.next();
                // Each step the user signs is deleted by its step ID before the signer rows are
                // removed.
                wfslao.deleteStep(ssi.getWorkflowStepId(), conn);
            }
            long nmbResRem1 = wfssdao.delete(ss, conn);
            Logger.verbose("Removed " + nmbResRem1 + " entries from WorkflStepSigner table for UserIdId '" + useridid + "'" );
        }

        WorkflPfStepDao wpsDao = new WorkflPfStepDao(this.context, this.session);
        WflPfStepSigner wpf2Del = new WflPfStepSigner();
        wpf2Del.setUserIdId(useridid);
        List sigSteps = wfps.findByExample(wpf2Del, conn);
        if( ! sigSteps.isEmpty() ){
            for( Iterator it = sigSteps.iterator(); it.hasNext(); ) {
                WflPfStepSigner ssi = (WflPfStepSigner) it.next();
                // Portfolio steps are deleted by their ID first, and only then the rows matching
                // the signer example.
                wpsDao.deleteById(ssi.getWorkflPfStepId(), conn);
            }
            long nmbResRem1 = wpsDao.delete(wpf2Del, conn);
            Logger.verbose("Removed " + nmbResRem1 + " entries from WflPfStepSigner table for UserIdId '" + useridid + "'" );
        }

        WorkflAccess WorkflAccess = new WorkflAccess();
        WorkflAccess.setUserId(useridid);
        WorkflAccessDao wadao = new WorkflAccessDao(this.context, this.session);
        long nmbResRem3 = wadao.delete(WorkflAccess, conn);
        Logger.verbose("Removed " + nmbResRem3 + " entries from WorkflAccess table for UserIdId '" + useridid + "'" );

        WorkflAdmin wfadm = new WorkflAdmin();
        wfadm.setUserId(useridid);
        WorkflAdminDao wfaddao = new WorkflAdminDao( this.context, this.session);
        long nmbResRem4 = wfaddao.delete(wfadm, conn);
        Logger.verbose("Removed " + nmbResRem4 + " entries from WorkflAdmin table for UserIdId '" + useridid + "'" );

        WorkflowManager wflm = new WorkflowManager();
        wflm.setUserId(useridid);
        long nmbResRem5 = wm.delete(wflm, conn);
        Logger.verbose("Removed " + nmbResRem5 + " entries from WorkflowManager table for UserIdId '" + useridid + "'" );

        WorkflPfManager wfpfm = new WorkflPfManager();
        wfpfm.setUserId(useridid);
        long nmbResRem6 = wmpf.delete(wfpfm, conn);
        Logger.verbose("Removed " + nmbResRem6 + " entries from WorkflPfManager table for UserIdId '" + useridid + "'" );

        WorkflPfObserver wfpo = new WorkflPfObserver();
        wfpo.setUserId(useridid);
        long nmbResRem7 = wpfObsDao.delete(wfpo, conn);
        Logger.verbose("Removed " + nmbResRem7 + " entries from WorkflPfObserver table for UserIdId '" + useridid + "'" );

        WorkflPfMetaData cond = new WorkflPfMetaData();
        cond.setUserIdId(useridid);
        WorkflPfMetaData newVals = new WorkflPfMetaData();
        // Metadata rows are kept; only their userIdId is set to null.
        newVals.setUpdateNullAttributes(new String[] { "userIdId" });
        long nmbResSaved = pfmdd.update(newVals, cond, conn);
        Logger.verbose("Set userIdId to null for " + nmbResSaved + " entries from WorkflPfMetaData table for UserIdId '" + useridid + "'" );

    }

    /**
     * Deletes a person's extended data and contacts, the person's shadow rows for the org, and
     * then the person row, so dependent rows go first.
     */
    public void deletePersonData(Long personId, Long orgId, Connection conn)
                                    throws SecSignerException, SQLException {
        Logger.info("Removing person with ID " + personId);

        deleteContactData(personId, orgId, conn);

        PersonDao pdei = new PersonDao(this.context, this.session);
        PersonShadowManager psd = new PersonShadowManager( this.context, this.session);
        long nmbResRemSh = psd.deleteShadowsForPerson(personId, orgId, conn);
        Logger.verbose("Removed " + nmbResRemSh + " entries from PersonShadow table for personId '" + personId + "'" );

        Person p2rem1 = new Person();
        p2rem1.setId(personId);
        long nmbResRem3 = pdei.delete(p2rem1, conn);
        Logger.verbose("Removed " + nmbResRem3 + " entries from Person table for personId '" + personId + "'" );

    }

    /**
     * Deletes the user's ID profile shadows for the org, the ID profiles, all profile changes (no
     * second filter) and the signature images.
     */
    public void deleteIdProfileData(Long userIdId, Long orgId, Connection conn)
                                        throws SecSignerException, SQLException {

        IdProfileDao idpd = new IdProfileDao(this.context, this.session);
        IdProfileShadowDao idpsd = new IdProfileShadowDao(this.context, this.session);
        long nmbResRem5 = idpsd.deleteByUserIdAndOrgId(userIdId, orgId, conn);
        Logger.verbose("Removed " + nmbResRem5 + " entries from IdProfileShadow table for UserIdId '" + userIdId + "'" );

        IdProfile idpToR = new IdProfile();
        idpToR.setUserIdId(userIdId);
        long nmbResRem6 = idpd.delete(idpToR, conn);
        Logger.verbose("Removed " + nmbResRem6 + " entries from IdProfile table for UserIdId '" + userIdId + "'" );

        ProfileChangeManager ucm= new ProfileChangeManager(this.context, this.session);
        long nmbResRem7 = ucm.deleteProfileChanges(userIdId, (Long) null, conn);
        Logger.verbose("Removed " + nmbResRem7 + " entries from ProfileChange table for UserIdId " + userIdId + "'" );

        SigImgService sigser= new SigImgService(this.context, this.session);
        long nmbResRem8 = sigser.deleteByUser(userIdId, conn);
        Logger.verbose("Removed " + nmbResRem8 + " entries from SigImg table for UserIdId '" + userIdId + "'" );
    }

    /**
     * Deletes the documents of each archive portfolio of the user, then the portfolios themselves;
     * a null user ID throws first.
     */
    private final void deleteArchivePortfolios(Long useridid, Connection conn)
            throws SQLException, SecSignerException {
        if( null == useridid) {
            throw new SecSignerException("Cannot delete archive portfolios. UserIdId is null.");
        }
        ArchPortfolioManager ports = new ArchPortfolioManager(this.context, this.session);
        ArchDocumentDao dAccess = new ArchDocumentDao(this.context, this.session);
        List portfolios = ports.listByUserId( useridid, conn);

        long nmbDocsRemoved = 0L;
        ArchPortfolio next;
        for( Iterator it = portfolios.iterator(); it.hasNext(); ) {
            next = (ArchPortfolio) it.next();
            ArchDocument arcd = new ArchDocument();
            arcd.setArchPortfolioId(next.getId());
            // The document counts are summed over all portfolios for a single log line.
            nmbDocsRemoved += dAccess.delete(arcd, conn);
        }
        Logger.verbose("Removed " + nmbDocsRemoved + " entries from ArchDocument table for UserIdId '" + useridid + "'" );

        ArchPortfolio wfH2Del = new ArchPortfolio();
        wfH2Del.setUserId(useridid);
        long nmbResRem = ports.delete(wfH2Del, conn);
        Logger.verbose("Removed " + nmbResRem + " entries from ArchPortfolio table for UserIdId '" + useridid + "'" );

    }

    /**
     * Deletes the timestamp quotas whose authenticating user is this user.
     */
    private final void deleteTimestampQuota(Long userIdId, Connection conn)
            throws SecSignerException, SQLException {
        TimestampQuotaDao tsqd = new TimestampQuotaDao(this.context, this.session);
        TimestampQuota quota= new TimestampQuota();
        quota.setAuthUserIdId(userIdId);
        long quotas = tsqd.delete( quota, conn);
        Logger.verbose("Removed " + quotas + " entries from TimestampQuota table for UserIdId '" + userIdId + "'" );

    }

    /**
     * Keeps the user's ID profile and shadow rows but sets the listed personal attributes to null
     * in both. In each update the first argument carries the attributes to null and the second
     * selects the rows by userIdId.
     */
    public void resetIdProfileData(Long userIdId, Connection conn) throws BoException, SecSignerException, SQLException {
        String[] attributes = new String[] {"language", "title", "nobilityTitle", "firstName", "middleName", "lastName",
                "emailAddress", "birthDate", "birthPlace", "birthCountry", "nationality", "mobilPhoneNr", "landlineNr",
                "department", "companyName", "salutation", "mailSalutation", "address1", "address2", "co", "city",
                "state", "country", "zipCode", "signatureImage", "annotation", "securityQuestion", "securityQuAnswer",
                "iban"};
        IdProfileDao idpd = new IdProfileDao(this.context, this.session);
        IdProfileShadowDao idpsd = new IdProfileShadowDao(this.context, this.session);
        IdProfileShadow entry4Ishadow = new IdProfileShadow();
        entry4Ishadow.setUserIdId(userIdId);
        IdProfileShadow shadowCondition = new IdProfileShadow();
        shadowCondition.setUpdateNullAttributes(attributes);
        long nmbResRem5 = idpsd.update( shadowCondition, entry4Ishadow, conn);
        Logger.verbose("Resetted " + nmbResRem5 + " entries from IdProfileShadow table for UserIdId '" + userIdId + "'" );

        IdProfile idpToR = new IdProfile();
        idpToR.setUserIdId(userIdId);
        IdProfile idpCondition = new IdProfile();
        idpCondition.setUpdateNullAttributes(attributes);
        long nmbResRem6 = idpd.update( idpCondition, idpToR, conn);
        Logger.verbose("Resetted " + nmbResRem6 + " entries from IdProfile table for UserIdId '" + userIdId + "'" );

    }

    /**
     * Reports licence usage and signature counters in a ProcessStatisticsResponse whose fields
     * carry other meanings here. jobCount holds type-1 users, successCount PIN users (type 4),
     * errorCount type-17 users, warningCount external users, skippedCount external users active in
     * the last year, processedCount active IDs, retryCount deactivated IDs still counted,
     * queuedCount places left and durationMillis the org count. The LicenceCounters values fill
     * the traffic and task fields the same way.
     */
    public ProcessStatisticsResponse getLicenceInformation(Connection conn, LicenceInformationRequest parame)
            throws SQLException, SecSignerException, BoException, AttributeNotFoundException, DisallowedAttributeException {
        ProcessStatisticsResponse res = new ProcessStatisticsResponse();
        if (null == parame) {
            res.setStatusCode(105);
            res.setStatusMsg("missing object welroren.secpki.bo.ReqGetLicenceInformation in request");
        } else {
            int activatedCount = countActiveUserIds(conn);
            Date s0 = DateUtil2.now();
            LicenceOldIdsDao lodao = new LicenceOldIdsDao(this.context, this.session);
            int deactivatedCount = lodao.countStillCounted(null, s0, conn);
            Integer nPlacesLeft = null;
            int maxUserCnt = (int)this.context.getLicence().getLicenceUserLimit();
            // A limit of 0 leaves places left null. For example, limit 100 with 85 active and 6
            // still counted gives 9, and a count above the limit gives a negative number.
            if( maxUserCnt != 0) {
                nPlacesLeft = Integer.valueOf(maxUserCnt - ( activatedCount + deactivatedCount ));
            }
            UserId countCondition = new UserId();
            countCondition.setUserIdTypeId(1L);
            long userIDs= countBo(countCondition, conn);

            countCondition = new UserId();
            countCondition.setUserIdTypeId(4L);
            long pinUserIDs= countBo(countCondition, conn);

            countCondition = new UserId();
            countCondition.setUserIdTypeId(17L);
            long secSignIDs= countBo(countCondition, conn);

            ExternalUserDao eDao = new ExternalUserDao(this.context, this.session);
            long cntExt= eDao.countAll( conn );
            long val4Remote = eDao.countActiveLastYear( conn );
            long cntOrgs = (new OrgDao(this.context, this.session)).countAll( conn );
            HashTreeArchiver htaDao = new HashTreeArchiver(this.context, this.session);
            ScheduledJobResponse htaJ = htaDao.countSignatureHashes(conn);

            res.setJobCount(Integer.valueOf((int) userIDs));
            res.setSuccessCount(Integer.valueOf((int) pinUserIDs));
            res.setErrorCount(Integer.valueOf((int) secSignIDs));
            res.setWarningCount(Integer.valueOf((int) cntExt));
            res.setSkippedCount(Integer.valueOf((int) val4Remote));
            res.setProcessedCount(Integer.valueOf(activatedCount));
            res.setRetryCount(Integer.valueOf(deactivatedCount));
            res.setQueuedCount(nPlacesLeft);
            res.setDurationMillis(cntOrgs );

            // The hash archive result supplies a schedule ID and time, or nulls when there is
            // none.
            res.setLastRunTime( null == htaJ ? null : htaJ.getScheduleId());
            res.setStartDate((null == htaJ ? null : htaJ.getScheduledAt()));
            // The summary field carries the licence object's string form.
            res.setSummary(this.context.getLicence().toString() );

            LicenceCounters counters = LicenceCounters.getInstance();
            res.setBytesIn(counters.getSignatureCount());
            res.setBytesOut(counters.getSignedPageCount());
            res.setPacketsIn(counters.getSimpleSignatureCount());
            res.setPacketsOut(counters.getAdvancedSignatureCount());
            res.setConnectionsOpen(counters.getRemoteIdentificationCount());
            res.setConnectionsClosed(counters.getEidIdentificationCount());
            res.setRequestsTotal(counters.getAdvancedSealSignatureCount());
            res.setRequestsFailed(counters.getQualifiedSealIdSignatureCount());
            res.setCacheHits(counters.getQualifiedSignatureCount());
            res.setCacheMisses(counters.getQualifiedSealSignatureCount());
            res.setDiskReads(counters.getSimpleRemoteSignatureCount());
            res.setDiskWrites(counters.getAdvancedRemoteSignatureCount());
            res.setNetReceived(counters.getQualifiedRemoteSignatureCount());
            res.setNetSent(counters.getQualifiedRemoteSealSignatureCount());
            res.setMemoryUsed(counters.getCertificateVerificationCount());
            res.setMemoryFree(counters.getEmailSignatureVerificationCount());
            res.setThreadsActive(counters.getTimestampCount());
            res.setThreadsIdle(counters.getSecSignIdLoginCount());
            res.setTaskQueued(counters.getPasswordLoginCount());
            res.setTaskCompleted(counters.getFidoLoginCount());
            res.setTaskFailed(counters.getTotpLoginCount());
            res.setTaskRetried(counters.getMailOtpLoginCount());
            res.setTaskCancelled(counters.getSmsLoginCount());

            res.setStatusCode(0);
            res.setStatusMsg("OK");
        }
        return res;
    }

    /**
     * Returns the address used for a user's login. For type 17 that is the ID profile's address
     * when it is non-empty; otherwise, and for all other types, it is the person's email. A
     * type-17 user without an ID profile, a user without a person, or a person without an email
     * throws.
     */
    public String getLoginEmail(Long userIdId, Connection conn)
            throws SQLException, SecSignerException {
        UserId readUser = findUserId(userIdId, conn);

        if (readUser.getUserIdTypeId().intValue() == 17) {
            IdProfile idp = new IdProfileDao(this.context, this.session)
                    .findByUserIdId(readUser.getId(), conn);
            if (idp == null) {
                throw new SecSignerException("No idprofile associated with user " + userIdId + ".");
            } else if (StringUtil.isNotEmpty(idp.getEmailAddress())) {
                return idp.getEmailAddress();
            }
        }
        Person person = readUser.getPerson();
        if (null == person) {
            throw new SecSignerException("No person associated with user " + userIdId + ".");
        } else {
            String email = person.getEmail();
            if (null == email) {
                throw new SecSignerException("Data base contains no e-mail address for person associated with user " + userIdId + ".");
            } else {
                return email;
            }
        }
    }

    /**
     * Deletes the person's extended data together with its shadows, the contact shadows for the
     * org, and then the contacts.
     */
    public void deleteContactData(Long personId, Long orgId, Connection conn)
            throws SecSignerException, SQLException {
        ExtPersonDataDao epdao = new ExtPersonDataDao(this.context, this.session);
        ExtPersonData epdi = new ExtPersonData();
        epdi.setPersonId(personId);
        long nmbResRem1 = epdao.deleteWithShadow(epdi, orgId, conn);
        Logger.verbose("Removed " + nmbResRem1 + " entries from ExtPersonData table for personId '" + personId + "'" );

        ContactShadowBl cshd = new ContactShadowBl(this.context, this.session);
        long nmbResRem2 = cshd.deleteByPerson(personId, orgId, conn);
        Logger.verbose("Removed " + nmbResRem2 + " entries from ContactShadow table for personId '" + personId + "'" );

        ContactBl cd = new ContactBl(this.context, this.session);
        Contact contact2Rem2 = new Contact();
        contact2Rem2.setPersonId(personId);
        long nmbResRem3 = cd.delete(contact2Rem2, conn);
        Logger.verbose("Removed " + nmbResRem3 + " entries from Contact table for personId '" + personId + "'" );
    }

    /**
     * Returns the login name of a type-17 user (from SecSignID) or a type-4 user (the PIN's
     * external account name). Any other type throws a RuntimeException, and a missing SecSignID or
     * PIN throws SecSignerException.
     */
    public String getAuthAccountName(Long userIdId, Connection conn) throws SQLException, SecSignerException {
        UserId readUser = getById(userIdId, conn);
        if( readUser.getUserIdTypeId().longValue() == 17L ){
            SecSignIdBL secsignidbl = new SecSignIdBL(this.context, this.session);
            SecSignID ssi = secsignidbl.getSecSignIdForUserIdId(userIdId, conn);
            if( ssi == null) {
                throw new SecSignerException("No secsignid found for given useridid " + userIdId);
            }
            return ssi.getUserName();
        } else if( readUser.getUserIdTypeId().longValue() == 4L ){
            PinAccountService pas = new PinAccountService(this.context, this.session);
            Pin findPinByUserIdId = pas.findPinByUserIdId(conn, userIdId);
            if( findPinByUserIdId == null) {
                throw new SecSignerException("No pin found for given useridid " + userIdId);
            }
            return findPinByUserIdId.getExtAccountName();
        } else {
            throw new RuntimeException("Unsupported type of user for given useridid " + userIdId);
        }
    }

    /**
     * Returns all type-17 users that also have a SecSignId row, found through a nested select on
     * that table with condition code 13. Returns null instead of an empty array when none match.
     */
    public UserId[] findSecSignUserIds(Connection conn) throws SQLException, AttributeNotFoundException, BoException, DisallowedAttributeException {
        UserId seeked = new UserId();
        seeked.setUserIdTypeId(17L);
        SecSignID sidsrch = new SecSignID();
        SecSignID sid2 = new SecSignID();
        sid2.setUserIdId(Long.valueOf(1L));
        sidsrch.remove(sid2);
        sidsrch.setTableNameForNestedSelect("SecSignId");
        seeked.addCondition("userIdId", 13, sidsrch);
        List userFound = findByExample( seeked, conn);
        return userFound.isEmpty() ? null : (UserId[]) userFound.toArray(new UserId[0]);
    }

    /**
     * Finds the users of an org whose person matches one field value. Types 1 to 8 and 10 search
     * Person columns: 1 last name, 2 birth family name, 3 birth date (dd.MM.yyyy), 4 birth place,
     * 5 nationality, 6 email, 7 organization name, 8 organization unit and 10 first name. Type 9
     * returns an empty list, and any other number is used as the ExtPersonData type ID. The person
     * match becomes a nested select on the user's PersonId, so a single query returns the users.
     */
    @NotNull
    public List<UserId> getUserIdsForExtPersonData(String fieldCtnt, int fieldType, Long orgId, Connection connection)
            throws SecSignerException {
        // A null content or org fails at once with a NullPointerException naming the field type.
        Objects.requireNonNull( fieldCtnt, "fieldContent is null in getUserIdsForExtPersonData for type " + fieldType);
        Objects.requireNonNull( orgId, "orgId is null in getUserIdsForExtPersonData for type " + fieldType);
        BusinessObject personBo;
        if ((fieldType == 1) || (fieldType == 2) || (fieldType == 3) || (fieldType == 4) ||
                (fieldType == 5) || (fieldType == 6) || (fieldType == 7) || (fieldType == 8) ||
                (fieldType == 10)) {
            Person person2Search = new Person();
            personBo = person2Search;
            Person pers2 = new Person();
            pers2.setId(1L);
            person2Search.remove(pers2);
            person2Search.setTableNameForNestedSelect("Person");
            switch (fieldType) {
                case 1:
                    person2Search.setLastName(fieldCtnt);
                    break;
                case 2:
                    person2Search.setBirthFamilyName(fieldCtnt);
                    break;
                case 10:
                    person2Search.setFirstName(fieldCtnt);
                    break;
                case 4:
                    person2Search.setBirthPlace(fieldCtnt);
                    break;
                case 5:
                    person2Search.setNationality(fieldCtnt);
                    break;
                case 6:
                    person2Search.setEmail(fieldCtnt);
                    break;
                case 7:
                    person2Search.setOrganizationName(fieldCtnt);
                    break;
                case 8:
                    person2Search.setOrganizationUnit(fieldCtnt);
                    break;
                case 3:
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                        Date parsedBirthDate = sdf.parse(fieldCtnt);

                        person2Search.setBirthDate(parsedBirthDate);
                    } catch (ParseException e) {
                        Logger.error(e);
                        throw new SecSignerException("Cannot search for users having the birth date '"
                                + fieldCtnt + "' because that is no valid date: " + e.getMessage());
                    }
            }
        } else if (fieldType == 9) {
            Logger.warn("UserID search with street address not implemented.");
            return Collections.emptyList();
        } else {
            ExtPersonData epd2Search = new ExtPersonData();
            personBo = epd2Search;
            epd2Search.setPersonDataTypeId(Long.valueOf(fieldType));
            epd2Search.setContent(fieldCtnt);
            ExtPersonData epd = new ExtPersonData();
            epd.setPersonId(-1L);
            epd2Search.remove(epd);
            epd2Search.setTableNameForNestedSelect("ExtPersonData");
        }

        try {
            UserId usid = new UserId();
            usid.addCondition("PersonId", 12, personBo);
            // Users are limited to the given org in the same query as the nested person condition.
            usid.setOrgId(orgId);
            UserId pattern = new UserId();
            pattern.setId(1L);
            usid.remove(pattern);
            usid.setTableNameForNestedSelect("UserId");
            UserIdService user2DHandle = new UserIdService(this.context, this.session);
            return user2DHandle.findByExample(usid, connection);
        } catch (BoException | SQLException e) {
            Logger.error(e);
            throw new SecSignerException(e.getMessage());
        }
    }

    /**
     * Inserts a bare type-32 user for an org and returns it with its generated ID. It gets no
     * person, certificate, status or group, and no licence check is made.
     */
    public UserId createSpecialUserId(Long orgId, Connection conn)
            throws LengthLimitException, BoException, SecSignerException, SQLException{
        UserId specialUser = new UserId();
        specialUser.setOrgId(orgId);
        specialUser.setUserIdTypeId(32L);
        insert((BusinessObject) specialUser, conn);
        return specialUser;
    }

    /**
     * Deletes the certificates of the user as {@link #deleteUserCertificates(Long, Connection)} does, limited to
     * the certificate type and to the certificate hash where these are given.
     */
    public void deleteUserCertificates(Long userIdId, Integer certificateTypeId, Long hashCertificate, Connection conn)
            throws SQLException, SecSignerException {
        UserCertificateManager certDao = new UserCertificateManager(this.context, this.session);
        UserCrtBelongsToDao ubDao = new UserCrtBelongsToDao(this.context, this.session);
        UserCrtBelongsTo ub = new UserCrtBelongsTo();
        ub.setUserIdId(userIdId);
        ub.setHashCertificate(hashCertificate);
        List<UserCrtBelongsTo> userCrts = ubDao.findByExample(ub, conn);
        for (UserCrtBelongsTo ri : userCrts) {
            // With a type given, each linked certificate is loaded and skipped unless its type
            // matches; a missing certificate or a missing type is skipped too. Without a type,
            // every link matching the user and hash is deleted.
            if (certificateTypeId != null) {
                UserCertificate cert = certDao.getById(ri.getHashCertificate(), conn);
                if (cert == null || cert.getCertificateTypeId() == null
                        || cert.getCertificateTypeId().intValue() != certificateTypeId.intValue()) {
                    continue;
                }
            }
            UserCrtBelongsTo ubc = new UserCrtBelongsTo();
            ubc.setHashCertificate(ri.getHashCertificate());
            ubc.setUserIdId(ri.getUserIdId());
            UserCertificate cbc = new UserCertificate();
            cbc.setId(ri.getHashCertificate());
            // The link is deleted before the certificate row, as in the two-argument version.
            ubDao.delete(ubc, conn);
            certDao.delete(cbc, conn);
            Logger.verbose("Removed the certificate with hash " + ri.getHashCertificate() + " of userID " + userIdId);
        }
    }
}
