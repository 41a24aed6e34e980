package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.RegAuthCrtProf;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserId;

/**
 * DAO for certificate profiles.
 * 
 */
public class CertProfileDao extends BaseDao<CertProfile> {

	public CertProfileDao(RequestContext context, DaoConfig session) {
		super(context, session);
	}

	public List<CertProfile> findCertProfiles(Long certProfileId, Long userIdId,
		Long orgIdCertProfile, boolean withAdminsPinLetters, boolean getOnlyExistingIssuedCertsOfUserGroups,
		boolean forSoftkeys, boolean forSmartcards, Connection connection) throws ServiceException, SQLException {

		// The organization ID is required in every branch.
		if (orgIdCertProfile == null)
			throw new ServiceException("Cannot get list of certificate profiles for org: Org ID is null.");

		List<CertProfile> allPinLetterProfiles;

		// Admin mode queries the organization's active profiles without checking the user's
		// groups.
		if (withAdminsPinLetters) {
			Logger.logInfo("Get all active certificate profiles for the organization with ID " + orgIdCertProfile + ".");
			CertProfile profile = new CertProfile();
			profile.setOrgId(orgIdCertProfile);
			profile.setActive(Boolean.TRUE);
			profile.setId(certProfileId);
			// The allow flags are set only when requested, so false means no restriction, not a
			// filter for false.
			if (forSoftkeys)
				profile.setAllowForSoftkeys(forSoftkeys);
			if (forSmartcards)
				profile.setAllowForSmartcards(forSmartcards);
			allPinLetterProfiles = findByExample(profile, connection);
		}
		else {
			// Limits the result to profiles assigned to registration authorities whose admin group
			// includes the user.
			if (getOnlyExistingIssuedCertsOfUserGroups) {
				RegAuthCrtProf query = CertProfileDao.buildCertProfileQuery(userIdId, orgIdCertProfile, connection);
				CertProfile profile = new CertProfile();
				profile.setActive(Boolean.TRUE);
				if (forSoftkeys)
					profile.setAllowForSoftkeys(forSoftkeys);
				if (forSmartcards)
					profile.setAllowForSmartcards(forSmartcards);
				try {
					profile.addCondition("certprofileid", 12, query);
				} catch (DatabaseException e) {
					Logger.logException(e);
					throw new ServiceException("Cannot set pattern IN condition for certProfileId to find certificate profiles for userIdId '"
						+ userIdId + "' in org with ID '" + orgIdCertProfile + "': " + e.getMessage(), e);
				}
				if (null != certProfileId) {
					CertProfile pattern = new CertProfile();
					pattern.setId(certProfileId);
					try {
						profile.save(pattern);
					} catch (DisallowedAttributeException e) {
						Logger.logException(e);
						throw new ServiceException("Cannot set AND pattern for certProfileId to find certificate profiles for userIdId '"
							+ userIdId + "' in org with ID '" + orgIdCertProfile + "': " + e.getMessage(), e);
					}
				}
				return findByExample(profile, connection);
			}

			// Otherwise, profiles with no organization are OR-linked with those of the given
			// organization.
			Logger.logInfo("Get all certificate profiles for orgId " + orgIdCertProfile + " and without orgId.");
			CertProfile queryPattern1 = new CertProfile();
			queryPattern1.setUpdateNullAttributes(new String[] { "orgId" });
			queryPattern1.setId(certProfileId);
			if (forSoftkeys)
				queryPattern1.setAllowForSoftkeys(forSoftkeys);
			if (forSmartcards)
				queryPattern1.setAllowForSmartcards(forSmartcards);

			CertProfile queryPattern2 = new CertProfile();
			queryPattern2.setOrgId(orgIdCertProfile);
			if (forSoftkeys)
				queryPattern2.setAllowForSoftkeys(forSoftkeys);
			if (forSmartcards)
				queryPattern2.setAllowForSmartcards(forSmartcards);
			try {
				queryPattern1.addLink(queryPattern2);
				// The ID is set on both linked patterns so it applies to both branches of the OR.
				queryPattern2.setId(certProfileId);
			} catch (DisallowedAttributeException e) {
				Logger.logException(e);
				throw new ServiceException("Could not build OR query to find the certificate profiles: " + e.getMessage());
			}
			allPinLetterProfiles = findByExample(queryPattern1, connection);
		}
		return allPinLetterProfiles;
	}

	/**
	 * Builds the query for the user IDs of the given organization and user ID type that hold certificates
	 * issued under the certificate profiles assigned to the registration authorities of the
	 * administrator's user groups.
	 * 
	 * @param registAuthAdminUserIdId the registration authority administrator's userIdId
	 * @param orgIdLookup the organization ID of the user IDs to find
	 * @param userIdTypeId specified user ID type
	 * @param connection the JDBC {@link Connection} to use
	 * @return the user ID query pattern
	 * @throws ServiceException if a query condition cannot be set
	 */
	public static UserId buildUserCertificateQuery(Long registAuthAdminUserIdId, Long orgIdLookup, int userIdTypeId, Connection connection)
		throws ServiceException {
		Objects.requireNonNull(registAuthAdminUserIdId,
			"Cannot find the user certificates for an RA admin since the supplied registAuthAdminUserIdId is null.");
		Objects.requireNonNull(orgIdLookup, "Cannot find the user certificates for an RA admin since the supplied orgId is null.");
		RegAuthCrtProf certProfileQuery = buildCertProfileQuery(registAuthAdminUserIdId, orgIdLookup, connection);

		// Nested selects lead from profiles to certificate hashes, from hashes to userIdIds, and
		// then to user IDs.
		UserCertificate hashOfUserCertQuery = new UserCertificate();
		try {
			hashOfUserCertQuery.addCondition("certprofileid", 12, certProfileQuery);
		} catch (DatabaseException e) {
			Logger.logException(e);
			throw new ServiceException("Cannot set pattern IN condition for certProfileId to find user certificates for RA admin userIdId '"
				+ registAuthAdminUserIdId + "' in org with ID '" + orgIdLookup + "': " + e.getMessage(), e);
		}
		UserCertificate selectList = new UserCertificate();
		selectList.setId(1L);
		// Only the ID column is selected so the set can be used in an IN condition.
		hashOfUserCertQuery.remove(selectList);
		hashOfUserCertQuery.setTableNameForNestedSelect("UserCertificate");

		UserCrtBelongsTo userCertQuery = new UserCrtBelongsTo();
		try {
			userCertQuery.addCondition("hashCertificate", 12, hashOfUserCertQuery);
		} catch (DatabaseException e) {
			Logger.logException(e);
			throw new ServiceException("Cannot set pattern IN condition for hashCertificate to find user certificates for RA admin userIdId '"
				+ registAuthAdminUserIdId + "' in org with ID '" + orgIdLookup + "': " + e.getMessage(), e);
		}
		UserCrtBelongsTo belongsToSelectList = new UserCrtBelongsTo();
		belongsToSelectList.setUserIdId(1L);
		userCertQuery.remove(belongsToSelectList);
		userCertQuery.setTableNameForNestedSelect("UserCrtBelongsTo");

		UserId userIdQuery = new UserId();
		try {
			userIdQuery.addCondition("userIdId", 12, userCertQuery);
		} catch (DatabaseException e) {
			Logger.logException(e);
			throw new ServiceException("Cannot set pattern IN condition for userIdId to find user certificates for RA admin userIdId '"
				+ registAuthAdminUserIdId + "' in org with ID '" + orgIdLookup + "': " + e.getMessage(), e);
		}
		userIdQuery.setOrgId(orgIdLookup);
		userIdQuery.setUserIdTypeId((long)userIdTypeId);

		return userIdQuery;
	}

	public static RegAuthCrtProf buildCertProfileQuery(Long userIdId, Long orgIdLookup, Connection connection) throws ServiceException {
		if (userIdId == null)
			throw new ServiceException("Cannot get list of certificate profiles assigned to a user: UserIdId is null.");

		Logger.logInfo("Get all certificate profiles assigned to a registration authority of whose administrator's usergroup the userId " + userIdId
			+ " is member.");
		DirectoryServiceManager groupServiceFactory = DirectoryServiceManager.create(null, orgIdLookup);
		// Only direct group memberships are read.
		boolean noNestedGroups = true;
		Set<Long> userGroupIds = new HashSet<Long>();
		List<DirectoryUserGroup> directoryGroups;
		try {
			directoryGroups = groupServiceFactory.getGroupsForUserId(userIdId, connection, noNestedGroups);
		} catch (ServiceException e) {
			throw e;
		} catch (SecSignerException e) {
			throw new ServiceException("Cannot read the user groups of userId " + userIdId + ": " + e.getMessage(), e);
		}
		for (DirectoryUserGroup group : directoryGroups) {
			Logger.logTrace("The userId " + userIdId + " is member of the group " + group + ".");
			// Groups without a reference ID are logged and skipped.
			if (group.getReferenceId().isPresent())
				userGroupIds.add(group.getReferenceId().get());
			else
				Logger.logError("The userId " + userIdId + " is member of the group " + group + " which lacks a generic user group ID.");
		}
		// Adds -1 so the IN list is never empty and, assuming no group has ID -1, matches nothing.
		if (userGroupIds.isEmpty())
			userGroupIds.add(Long.valueOf(-1L));
		// A subquery to find all registration authorities where the admin group is the same as one of the groups of user 'userIdId'
		RegistAuth regAuthAdminUserGroupQuery = new RegistAuth();
		try {
			regAuthAdminUserGroupQuery.addCondition("adminUserGroupID", 12, userGroupIds);
		} catch (DatabaseException e) {
			Logger.logException(e);
			throw new ServiceException("Cannot set pattern IN condition for adminUserGroupID to find certificate profiles for userIdId '" + userIdId
				+ "' in org with ID '" + orgIdLookup + "': " + e.getMessage(), e);
		}
		RegistAuth selectListPattern1 = new RegistAuth();
		selectListPattern1.setId(Long.valueOf(1L));
		regAuthAdminUserGroupQuery.setTableNameForNestedSelect("RegistAuth");
		regAuthAdminUserGroupQuery.remove(selectListPattern1);
		// Select the certificate profiles assigned to those registration authorities
		RegAuthCrtProf regAuthCrtProfQuery = new RegAuthCrtProf();
		try {
			regAuthCrtProfQuery.addCondition("REGISTAUTHID", 12, regAuthAdminUserGroupQuery);
		} catch (DatabaseException e) {
			Logger.logException(e);
			throw new ServiceException("Cannot set pattern IN condition for registAuthId to find certificate profiles for userIdId '" + userIdId
				+ "' in org with ID '" + orgIdLookup + "': " + e.getMessage(), e);
		}
		RegAuthCrtProf selectListPattern2 = new RegAuthCrtProf();
		selectListPattern2.setCertProfileId(Long.valueOf(1L));
		regAuthCrtProfQuery.setTableNameForNestedSelect("RegAuthCrtProf");
		regAuthCrtProfQuery.remove(selectListPattern2);
		return regAuthCrtProfQuery;
	}

	/**
	 * <p>Checks the contact data needed to deliver a key's initial password by the delivery method
	 * <code>passwordDeliveryId</code> and generates the password, unless the delivery method is 1.</p>
	 * 
	 * <p>Methods 2 and 3 require the user's e-mail address. Method 4 requires a verified e-mail address
	 * and method 5 a verified mobile phone number in the ID profile of the given userIdId.</p>
	 *
	 * @param passwordDeliveryId the password delivery method
	 * @param httpRequestor the session's userIdId whose ID profile is read for methods 4 and 5
	 * @param httpEmail the user's e-mail address
	 * @param authService the service generating the password
	 * @param jdbcConnection the current JDBC connection object
	 * @return the e-mail address, mobile phone number and password, each possibly <code>null</code>
	 * @throws RestException if the ID profile cannot be read or if a required e-mail address or
	 * mobile phone number is missing or unverified
	 * @throws ServiceException if the password cannot be generated
	 */
	public CertificateCredentials createInitPasswordDelivery(int passwordDeliveryId,
		Long httpRequestor, String httpEmail, SecSignIdManager authService, Connection jdbcConnection) throws RestException, ServiceException {
		String emailAddress = null;
		String mobilePhoneNr = null;
		String pinOrPassword;
		// Method 1 needs no contact data and no password, so all three fields come back null.
		if (passwordDeliveryId != 1) {
			if (httpEmail == null && (passwordDeliveryId == 2 || passwordDeliveryId == 3)) {
				throw new RestException("According to the certificate profile the user's e-mail address must be entered in order to send him the initial password.",
					400);
			}
			if (passwordDeliveryId == 2 || passwordDeliveryId == 3)
				emailAddress = httpEmail;
			IdProfile idProfile;
			// Only methods 4 and 5 read the requester's ID profile.
			if (passwordDeliveryId != 4 && passwordDeliveryId != 5) {
				idProfile = null;
			}
			else {
				// Delivery to the requester's e-mail address or mobile phone number needs his ID profile
				IdProfileDao req = new IdProfileDao(context, this.session);
				try {
					idProfile = req.findByUserIdId(httpRequestor, jdbcConnection);
				} catch (Exception e) {
					Logger.logException(e);
					throw new RestException("Cannot get the ID profile of the session's userID " + httpRequestor
						+ ". Hence, cannot send the initial password of the generated key via e-mail to the requester as specified in the certificate profile.",
						400);
				}
			}
			if (passwordDeliveryId == 4) {
				Objects.requireNonNull(idProfile, "requesterIdProfile is null when sending softkey init password e-mail");
				emailAddress = idProfile.getEmailAddress();
				if (emailAddress == null) {
					throw new RestException("There is no e-mail address in the ID profile of the session's userID " + httpRequestor
						+ ". Hence, cannot send the initial password of the generated key via e-mail to the requester as specified in the certificate profile.",
						400);
				}
				// An unverified address is reported with status 500, not 400.
				if (!idProfile.getEmailAddressVerifd()) {
					throw new RestException("The e-mail address of in the ID profile of the session's userID " + httpRequestor
						+ " in the database has not been verified yet. Hence, cannot send the initial password of the generated key via e-mail to the requester as specified in the certificate profile.",
						500);
				}
			}
			if (passwordDeliveryId == 5) {
				Objects.requireNonNull(idProfile, "requesterIdProfile is null when sending softkey init password SMS");
				mobilePhoneNr = idProfile.getMobilPhoneNr();
				if (null == mobilePhoneNr) {
					throw new RestException("There is no mobile phone number in the ID profile of the session's userID " + httpRequestor
						+ ". Hence, cannot send the initial password of the generated key via SMS to the requester as specified in the certificate profile.",
						400);
				}
				if (!idProfile.getMobilPhoneNrVerifd()) {
					throw new RestException("The mobile phone number of in the ID profile of the session's userID " + httpRequestor
						+ " in the database has not been verified yet. Hence, cannot send the initial password of the generated key via SMS to the requester as specified in the certificate profile.",
						500);
				}
			}
			// The password is created only after all contact checks pass.
			try {
				pinOrPassword = authService.generatePassword(null, 3, getSessionOrgId(), jdbcConnection);
			} catch (AuthSessionException e) {
				throw new ServiceException("Cannot generate the initial password: " + e.getMessage(), e);
			}
		}
		else {
			pinOrPassword = null;
		}
		return new CertificateCredentials(emailAddress, mobilePhoneNr, pinOrPassword);
	}

	@Override
	protected CertProfile createBo() {
		return new CertProfile();
	}
}
