/*
 * Makes sure a logging-in user has a soft signing unit, and creates a certificate and a sign unit
 * when none fits. ensureUserSignUnit runs a chain of early exits: the license options, a
 * configured certificate profile, membership in the fixed autogenerate group, and an existing
 * matching unit. Only then does it generate a key, either locally through the SecSignIdManager or,
 * for sign mode 6, by requesting it from the single active certificate service manager. Every
 * lookup and the final insert use the injected connection, which is committed only after the new
 * unit has been stored.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.secpki.bo.ActiveSoftSign;
import welroren.secpki.bo.CertServiceMgr;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.UserGroupIpRange;

@ServiceComponent
public class AutoUserCertificateChecker  implements UserSignUnitChecker  {

    /**
     * Request context that supplies the license, the SecSignIdManager, the sign unit manager and
     * the commit of the shared connection.
     */
    @InjectDependency
    private RequestContext appContext;

    /**
     * Single connection used by every DAO call in this class; it is committed only at the very end
     * of ensureUserSignUnit.
     */
    @InjectDependency
    private Connection connection;

    /**
     * Looks up the group named exactly "Autogenerate User Certificate" in the organization, then
     * asks the directory service whether the local user is a member, passing the remote address
     * and the IP ranges. A missing group yields false without consulting the directory.
     */
    public boolean belongsToAutogenerateGroup(final Long orgId, final Long userId, @Nullable IdentifiedSession session, @Nullable InetAddress remoteAddress) throws SQLException, SecSignerException {
        UserGroupDao groupDao = BlFactory.getInstance(UserGroupDao.class);
        UserGroup group = groupDao.findByNameAndOrg("Autogenerate User Certificate", orgId,connection);
        if(group == null)
        {
            Logger.logTrace("No default user group with name " + "Autogenerate User Certificate" + " found.");
            return false;
        }

        DirectoryServiceManager dirService = getSigningContext(orgId, session);

        UserGroupIpRangeDao userGroupIpRangeDao = BlFactory.getInstance(UserGroupIpRangeDao.class);
        // The query is made with a freshly constructed UserGroupIpRange; the resulting list is
        // passed unchanged to the membership check together with the remote address.
        List<UserGroupIpRange> ipRanges = userGroupIpRangeDao.findByExample(new UserGroupIpRange(),connection);

        return dirService.isLocalUserMember(userId,group, remoteAddress, ipRanges, connection, false);
    }

    /**
     * Returns normally on each skip reason after logging it; it throws only when a lookup or a
     * creation step fails or the configuration contradicts a certificate request.
     */
    @Override
    public void ensureUserSignUnit(Long orgId, String userId, Long dbUserId, Boolean onlySeal, @Nullable IdentifiedSession session, @Nullable InetAddress remoteAddress) throws SecSignerException, SQLException, SecResultException, AuthSessionException, SoftRejectException, IOException, ParseException, SecSignerCheckException {
        IdProfile userProfile = BlFactory.getInstance(IdProfileDao.class).findByUserIdId(dbUserId, connection);

        boolean licenseIncludesPersonalLicense = appContext.getLicence().hasUserCertOption();
        boolean licenseIncludesCSMOption = appContext.getLicence().hasCsmOption();
        // The profile id found for the organization and the user's email is used three times: as a
        // skip condition, to load the profile and to store the new sign unit.
        Long certProfileId = BlFactory.getInstance(AutoGenCertCondDao.class).findCertProfileId(orgId, userProfile.getEmailAddress(), connection);

        // Either license option is enough to continue. Example: with only the CSM option the
        // method passes here, but it can create a key only through the sign mode 6 branch below.
        if (!licenseIncludesPersonalLicense && !licenseIncludesCSMOption) {
            Logger.logInfo("Will not check if the user '" + userId + "' has a suitable signunit since the license does not contain the option to create user certificates.");
            return;
        } else if (certProfileId == null) {
            Logger.logInfo("Will not check if the user '" + userId + "' has a suitable signunit since no certificate profile to generate user certificates has been selected in the server configuration.");
            return;
        }
        else if(!belongsToAutogenerateGroup(orgId, dbUserId, session, remoteAddress)) {
            Logger.logInfo("Will not check if the user '" + userId + "' has a suitable signunit since the user does not belong to autogenerate user certificate group.");
            return;
        }

        Logger.logInfo("Will check if user '" + userId + "' has suitable signunit.");
        // Any exception while searching for existing units is logged and ends the method, so
        // creation is skipped rather than attempted after a failed lookup.
        try {
            List<SoftSignUnit> userSigUnits = findSoftSignUnits(dbUserId, orgId, onlySeal);
            if (CollectionUtils.isEmpty(userSigUnits)) {
                Logger.logInfo("Did not find suitable signunit for user '" + userId + "'. Will create a new one.");
            } else {
                Logger.logInfo("Found a suitable signunit for user '" + userId + "'. Will not create a new one.");
                return;
            }
        }
        catch(Exception e) {
            Logger.logExceptionWithMessage(e, "Could not check whether the user has a suitable SoftSignUnit");
            return;
        }

        NamedValue softKey = null;
        CertServiceMgrDao certServiceMgrDao = BlFactory.getInstance(CertServiceMgrDao.class);
        List<CertServiceMgr> activeServiceMgrs = certServiceMgrDao.findServiceMgrsByOrg(orgId, true, connection);
        int activeServiceMgrCount = activeServiceMgrs.size();
        // Zero active managers is accepted here because only the sign mode 6 branch needs one.
        // Example: 2 active rows throw before the profile is even loaded.
        if (activeServiceMgrCount > 1) {
            throw new SecResultException("Found " + activeServiceMgrCount + " active certificate service managers in the database instead of 0 or 1." +
                    " Cannot request a certificate.");
        }
        CertProfileDao certProfileQuery = BlFactory.getInstance(CertProfileDao.class);
        CertProfile certProfile = null;
        try {
           certProfile =  certProfileQuery.getById(certProfileId, connection);
        }
        catch (Exception e)
        {
            // Any failure to load the profile, whatever its type, is rethrown as
            // AuthSessionException with code 14 and the cause attached.
            throw new AuthSessionException("CertProfile with ID " + certProfileId + " could not be found. Hence, no certificate can be created with it using CSM.", 14, e);
        }
        // sign mode 6: the certificate is requested at the D-Trust CSM
        if (certProfile.getSignModeId().intValue() == 6) {
            // This check is repeated because the earlier gate also passes with only the personal
            // certificate option.
            if (!appContext.getLicence().hasCsmOption()) {
                throw new AuthSessionException("The selected certificate profile with ID " + certProfileId + " to create user certificates at login specifies that the D-Trust CSM shall be used. However, the option to use the D-Trust CSM is missing in the SecPKI Server's license file. Please call Acme Software for an extension.", 14);
            }
            if (activeServiceMgrCount < 1) {
                throw new AuthSessionException("The selected certificate profile with ID " + certProfileId + " to create user certificates at login specifies that the D-Trust CSM shall be used. However, no CSM has been configured yet.", 14);
            }
            // Uses the first entry, which is the only one, since the checks above allow exactly
            // one active manager at this point.
            softKey = createCertificateAtCsm(orgId, userId, userProfile, activeServiceMgrs.get(0), certProfile);
        }
        else if (licenseIncludesPersonalLicense) {
            softKey = createSoftKey(orgId, userId, userProfile, certProfileId);
        }
        // createSoftKey also returns null when there is no active sign unit record with a CRL sign
        // unit.
        if (softKey == null) {
            Logger.logWarning("Did not receive a generated key. Check logs for errors while requesting/generating a new certificate.");
            return;
        }

        try {
            // The new unit is stored under the same profile id and the user's email. Failures are
            // logged and rethrown, so the commit below is never reached.
            this.getCertificateService().createSoftSignUnitFromKey(certProfileId, softKey, orgId, dbUserId, false, null, null, userProfile.getEmailAddress(), null, connection);
        } catch (SecSignerException | IOException | ParseException | SecSignerCheckException e) {
            Logger.logExceptionWithMessage(e, "Cannot add soft sign unit");
            throw e;
        }

        // Reached only after the unit was stored; every earlier return or exception skips this
        // commit.
        appContext.commit(connection);
    }

    /**
     * Generates the key and certificate locally under the given profile, using a freshly generated
     * password. It requires an active sign unit record with a CRL sign unit; without one it logs
     * and returns null, which the caller treats as nothing to store.
     */
    private final NamedValue createSoftKey(Long orgId, String userId, IdProfile userProfile, Long profileId)
            throws SecResultException, SecSignerException, SQLException, SoftRejectException, ParseException, SecSignerCheckException, AuthSessionException {

        ActiveSoftSign activeSign = BlFactory.getInstance(ActiveSoftSignDao.class).findActiveSignUnits(orgId, connection);
        final SecSignIdManager certificateService = this.getCertificateService();
        // The password is generated before the root check, so it is produced even when no key is
        // created.
        String certPassword = certificateService.generatePassword(userId, 3, orgId, connection);
        if (activeSign != null && activeSign.getCrlSignUnit() != null) {
            try {
                boolean createAuthKey = false;
                boolean allowDuplicateTokens = false;
                // Example: with first and last name both empty, the holder is the SecSignId user
                // name; otherwise it is the first and last name joined by a space.
                String certificateHolder = StringUtil.isNullOrEmpty(userProfile.getFirstName()) && StringUtil.isNullOrEmpty(userProfile.getLastName())
                        ? userProfile.getSecSignId().getUserName()
                        : userProfile.getFirstName() + " " + userProfile.getLastName();

                // createAuthKey and allowDuplicateTokens are both false, and most optional
                // arguments are passed as null.
                return certificateService.generateCertificate(
					profileId,
					null,
					null,
					createAuthKey,
                    certificateHolder,
                    userProfile.getFirstName(),
                    userProfile.getLastName(),
                    userProfile.getTitle(),
                    userProfile.getCompanyName(),
                    userProfile.getDepartment(),
                    userProfile.getEmailAddress(),
                    userProfile.getCountry(),
                    userProfile.getState(),
                    userProfile.getCity(),
                    userProfile.getZipCode(),
                    userProfile.getAddress1(),
					null,
					null,
					(byte[][]) null,
					null,
					null,
					null,
					null,
                     certPassword,
					null,
					null,
					allowDuplicateTokens,
					orgId,
					connection
				);
            }
            catch (ParseException | SecSignerCheckException | AuthSessionException e) {
                Logger.logExceptionWithMessage(e, "Could not create a softkey");
                // Logged here and rethrown unchanged so that ensureUserSignUnit aborts before
                // storing anything.
                throw e;
            }
        }
        else {
            Logger.logInfo("Will not create a new softkey with user signing cert. No active root signunit available.");
            return null;
        }
    }

    /**
     * Requests a certificate from the manager's URL, authenticating with the manager's configured
     * system sign unit. Returns the generated password paired with the bytes from the response.
     */
    private final NamedValue createCertificateAtCsm(Long orgId, String userId, IdProfile userProfile, CertServiceMgr certServiceMgr, CertProfile certProfile)
            throws SecResultException, SecSignerException, SQLException, ParseException, IOException, AuthSessionException, SecSignerCheckException {
        String password = this
				.getCertificateService()
				.generatePassword(userId, 3, orgId, connection);

        Long signUnitId = certServiceMgr.getSignUnitId();
        List<SoftSignUnit> systemTokens = findSoftSignUnitsById(signUnitId);
        int tokenCount = systemTokens.size();
        // The manager's sign unit id must match exactly one stored soft sign unit. Example: 0 or 2
        // matches abort before any unit is loaded.
        if (tokenCount != 1) {
            throw new SecResultException("Cannot connect to D-Trust CSM since " + tokenCount + " system tokens with the configured signUnitID " + signUnitId + " were found.");
        }

        SoftSignUnit softSignUnit = systemTokens.get(0);
        // Loaded outside the try, so the finally block closes it only if loading succeeded.
        SignUnit signUnit = appContext.getSignUnitManager().loadSoftSignUnit(softSignUnit, false, connection);
        try {
            DTrustCertificateRequester requester = new DTrustCertificateRequester(certServiceMgr.getUrl(), signUnit);
            DistinguishedName distinguishedName = buildCertRequest(userProfile, certProfile);
            Long keyLength = certProfile.getRsaKeyBits();
            // The key length comes only from the profile's RSA bit setting; a profile without one
            // cannot be used for this request.
            if (null == keyLength) {
                throw new AuthSessionException("CertProfile with ID " + certProfile.getId() + " does not contain an RSA key length. Hence, no certificate can be created with it using CSM.", 14);
            }

            // The password sent with the request is the same one returned next to the response
            // bytes, so the caller receives both together.
            byte[] bytes = requester.requestCertificate(keyLength.intValue(), password, certServiceMgr.getCertProductName(), distinguishedName, userProfile.getEmailAddress(), null, certServiceMgr.getSubjRevocationPwd(), certServiceMgr.getThirdPartyRevocPwd());
            return new NamedValue(password, bytes);
        }

        catch (SecSignerException | AuthSessionException | SecSignerCheckException | ParseException | IOException e) {
            Logger.logExceptionWithMessage(e, "Could not create a certificate at the D-Trust CSM");
            throw e;
        } finally {
            Logger.logVerbose("Closing the sign unit " + signUnit + " since the D-Trust CSM request has been made.");
            // Closed on success and on failure alike, since the unit is used only for this one
            // request.
            signUnit.close();
        }
    }

    /**
     * Builds the request subject from a CertSubject made from the certificate profile and the user
     * profile. Each value is copied only when it is non-null and is passed through sanitizeQuotes
     * first, so absent values stay unset.
     */
    @NotNull
    private static DistinguishedName buildCertRequest(IdProfile userProfile, CertProfile originCertProfile) throws ParseException {
        CertSubject certSubject = new CertSubject(originCertProfile, userProfile);
        DistinguishedName distinguishedName = new DistinguishedName();
        if (null != certSubject.getOrganization()) {
            distinguishedName.setOrganization(DTrustCertificateRequester.sanitizeQuotes(certSubject.getOrganization()));
        }

        if (null != certSubject.getOrganizationUnit()) {
            distinguishedName.setOrganizationalUnit(DTrustCertificateRequester.sanitizeQuotes(certSubject.getOrganizationUnit()));
        }

        if (null != certSubject.getCountry()) {
            distinguishedName.setCountry(DTrustCertificateRequester.sanitizeQuotes(certSubject.getCountry()));
        }

        if (null != certSubject.getLocality()) {
            distinguishedName.setLocality(DTrustCertificateRequester.sanitizeQuotes(certSubject.getLocality()));
        }

        if (null != certSubject.getState()) {
            distinguishedName.setState(DTrustCertificateRequester.sanitizeQuotes(certSubject.getState()));
        }

        if (null != certSubject.getGivenName()) {
            distinguishedName.setTitle(DTrustCertificateRequester.sanitizeQuotes(certSubject.getGivenName()));
        }

        if (null != certSubject.getSurname()) {
            distinguishedName.setSerialNumber(DTrustCertificateRequester.sanitizeQuotes(certSubject.getSurname()));
        }

        if (null != certSubject.getPostalCode()) {
            distinguishedName.setEmailAddress(DTrustCertificateRequester.sanitizeQuotes(certSubject.getPostalCode()));
        }

        if (null != certSubject.getOrganizationUnit()) {
            distinguishedName.setOrganizationalUnit(DTrustCertificateRequester.sanitizeQuotes(certSubject.getOrganizationUnit()));
        }

        if (null != certSubject.getStreetAddress()) {
            distinguishedName.setStreet(DTrustCertificateRequester.sanitizeQuotes(certSubject.getStreetAddress()));
        }

        return distinguishedName;
    }

    /**
     * Passes its three arguments, together with fixed flags, to the DAO search over the shared
     * connection.
     */
    private final List<SoftSignUnit> findSoftSignUnits(final Long orgId, final Long userId, final Boolean onlySeal) throws SecSignerException, SQLException {
        SoftSignUnitDao softSignUnitDao = BlFactory.getInstance(SoftSignUnitDao.class);
        return softSignUnitDao.findSoftSignUnits(false, orgId, null, userId, true, true, onlySeal, connection);
    }


    private final SecSignIdManager getCertificateService() {
        return appContext.getSecSignIdManager();
    }

    /**
     * Query by example with only the id set; createCertificateAtCsm requires exactly one result.
     */
    private final List<SoftSignUnit> findSoftSignUnitsById(Long signUnitId) throws SQLException {
        SoftSignUnitDao softSignUnitDao = BlFactory.getInstance(SoftSignUnitDao.class);
        SoftSignUnit softSignUnit2Find = new SoftSignUnit();
        softSignUnit2Find.setId(signUnitId);
        return softSignUnitDao.findByExample(softSignUnit2Find, connection);
    }

    private final DirectoryServiceManager getSigningContext(final Long orgId, IdentifiedSession session) {
        
        // Each call creates a new directory service manager for the session and organization, with
        // all services enabled.
        return DirectoryServiceManager.create(session, orgId).enableAllServices();
    }
}
