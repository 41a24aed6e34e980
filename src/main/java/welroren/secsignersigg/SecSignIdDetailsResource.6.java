package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileShadow;

/**
 * <p>
 * Provides access to user detail data for REST APIs.
 * </p>
 */
public class SecSignIdDetailsResource extends UserResource {

	private static final String[] resourceNames = new String[] { "secsignid", "restoration", "groups", "usergroups",
			"fido", "smartcard", "password", "devices", "person", "idprofile", "shippingaddress", "extdata", "status",
			"statistics", "history", "pwdstatistics", "bbs", "totp", "password", "certificate", "signunits",
			"sigimages", "usercontingent", "dltgraceperiod" };

	private boolean accessGranted;

	/**
	 * Update password data of a secsignid.
	 * 
	 * @param rc POST request context to use
	 * @return the result of the password update
	 * @throws RestException on error
	 * @throws ServiceException on error
	 */
	protected Map<String, Object> updatePasswordData(final String secsignid, final RequestContext rc, final Connection conn) throws RestException, ServiceException {
		if(!secsignid.equalsIgnoreCase(permissionChecker.getCurrentUser()) && !permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPassword", rc, conn)
				&& !permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified", rc, conn)) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to update password data.", 403);
		}
		return updatePassword(findSecSignId(secsignid, rc, conn), rc, conn);
	}

	/**
	 * Reset password for a secsignid.
	 * 
	 * @param rc POST request context to use
	 * @return an empty map
	 * @throws RestException on error
	 * @throws SQLException on error
	 */
	protected Map<String, Object> resetPassword(final String secsignid, final RequestContext rc, final Connection conn) throws RestException, SQLException, ServiceException {

		final HashMap<String, Object> ret = new HashMap<>();

		if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.resetUserPassword", rc, conn)) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to update password data.", 403);
		}

		final SecSignIdBL bl = new SecSignIdBL(rc, getServiceContext());
		final SecSignID sid = findSecSignId(secsignid, rc, conn);
		final ServerConfig appSettings = rc.getAppServerSettings();
		final Long orgId = getOrgId();
		if(isPermitted("welroren.secsignid.rest.v1.SecSignId.resetUserPassword", rc, conn)) {
			Logger.logTrace("Store password reset of secsignid '" + secsignid + "' in shadow database table.");
			final SecSignIDShadowDao shadowDao = new SecSignIDShadowDao(rc, getServiceContext());
			final SecSignIDShadow shadow = shadowDao.createShadow(sid);
			shadow.setShadowCreatedBy(getSessionUserId());
			shadow.setShadowDateCreated(new Date());
			shadow.setShadowActionType(ActionType.UPDATE);
			shadow.setResetPassword(Boolean.TRUE);

			final String newPwd = getMobileAuthService().generatePassword(sid.getUserName(), 2, orgId, conn);
			try {
				SecSignIDShadowDao.fillFromSecSignId(shadow, newPwd);
				shadowDao.save(shadow, conn);
			} catch(Exception e1) {
				Logger.logException(e1);
				throw updateFailure("Cannot store reset password in secsign id shadow table", e1);
			}
		} else {
			if(appSettings.getBbsUrl2() != null) {
				try {
					getMobileAuthService().sendPasswordLetter(sid, getSessionUserId(), null, false, false, conn);
				} catch(MobileDeviceNotFoundException mdnfe) {
					Logger.logException(mdnfe);
					throw updateFailure("The password letter cannot be sent for '" + sid.getUserName() + "'", mdnfe);
				}
			} else {
				final String newPwd = getMobileAuthService().generatePassword(sid.getUserName(), 2, orgId, conn);
				try {
					bl.setInitialPassword(sid, newPwd, conn);
				} catch(Exception e1) {
					Logger.logException(e1);
					throw updateFailure("The password cannot be reset for '" + sid.getUserName() + "'", e1);
				}
			}
		}

		return ret;
	}

	/**
	 * Reset password for a secsignid to a generated temporary password,
	 * which is optionally sent by e-mail.
	 * 
	 * @param rc POST request context to use
	 * @return Map with new password and status
	 * @throws RestException on error
	 * @throws ServiceException on error
	 */
	protected Map<String, Object> resetPasswordWithTemp(final String secsignid, final RequestContext rc, final Connection conn) throws RestException, ServiceException {

		Logger.logTrace("SecSign ID (POST) reset user password with temporary password");

		final Map<String, Object> ret = new HashMap<>();
		final SecSignIdBL bl = new SecSignIdBL(rc, getServiceContext());
		final SecSignID sid = findSecSignId(secsignid, rc, conn);
		final Long orgId = getOrgId();
		final String newPwd = getMobileAuthService().generatePassword(sid.getUserName(), 2, orgId, conn);
		Logger.logTrace("temporary password generated");
		try {
			bl.setInitialPassword(sid, newPwd, conn);
		} catch(Exception e1) {
			Logger.logException(e1);
			Logger.logError("The password cannot be reset for '" + sid.getUserName() + "'");
			ret.put("status", "failed");
			ret.put("msg", "An unexcepted error appeared while setting the initial password");
		}

		Logger.logTrace(getParameterValue(new String[] { "action" }));
		if(getParameterValue(new String[] { "action" }).equals("sendmail")) {
			Logger.logTrace("Send email with temporary password");
			// Send initial password email
			final Map<String, Object> extraEmailParamMap = new HashMap<String, Object>();
			extraEmailParamMap.put("SECSIGNID", secsignid);
			extraEmailParamMap.put("USER_NAME", secsignid);
			extraEmailParamMap.put("USER_PASSWORD", newPwd);
			try {
				EmailPatternUtils.create(9, getOrgId()).forSecSignId(sid).withParameters(extraEmailParamMap).send(conn);
			} catch(Exception e) {
				Logger.logExceptionWithMessage(e, "Cannot send email to SecSign ID '" + secsignid + "': " + e.getMessage());
				addWarning("Cannot send email to SecSign ID '" + secsignid + "'. Wrong email address in users profile? (Original error message: " + e.getMessage() + ").");
				ret.put("status", "failed");
				ret.put("msg", "sending email failed");
				ret.put("pwd", newPwd);
			}
		}

		if(!ret.containsKey("status")) {
			ret.put("status", "success");
			ret.put("pwd", newPwd);
		}

		return ret;
	}

	/**
	 * Update password of a secsignid.
	 * 
	 * @param rc POST request context to use
	 * @return the restoration data if requested, else an empty map
	 * @throws RestException on error
	 * @throws ServiceException on error
	 */
	protected Map<String, Object> updatePassword(final SecSignID sid, final RequestContext rc, final Connection conn) throws RestException, ServiceException {
		final String secSignId = sid.getUserName();
		Logger.logInfo("Update user password for secsignid  '" + secSignId + "'.");
		final String oldPwd = getParameterValue(new String[] { "oldpwd" });
		final String newPwd = getParameterValue(new String[] { "newpwd" });

		// Setting for unverified password update for admin interface
		// If set to unverified no checking of old password is being done
		boolean checkOldPwd = false;
		if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified", rc, conn)) {
			checkOldPwd = true;
		} else {
			checkOldPwd = false;
		}

		boolean forceNewUserPassword = Boolean.parseBoolean(getParameterValue(new String[] { "sendrestoration" }));

		// Don't check the old password if the user sets a password for the first time
		if(checkOldPwd && sid.getUserName().equalsIgnoreCase(permissionChecker.getCurrentUser())) {
			final byte[] ePwdBytes = Base64Codec.decode(sid.getPassword());
			final byte[] saltBytes = Base64Codec.decode(sid.getSalt());
			if(ePwdBytes == null && saltBytes == null) { // in this case the password hasn't been entered yet
				checkOldPwd = false;
				Logger.logTrace("There is no old password set in the db as the user sets the password for the first time.");
			}
		}

		final SecSignIdBL bl = new SecSignIdBL(rc, getServiceContext());
		boolean oldPwdVerified = false;
		if(checkOldPwd) {
			try {
				oldPwdVerified = bl.verifyPassword(sid, oldPwd, true, conn);
			} catch(MobileDeviceNotFoundException me) {
				Logger.logExceptionWithMessage(me, "Cannot validate password of user: " + me.getMessage());
				oldPwdVerified = false;
			}
		} else {
			oldPwdVerified = true;
			Logger.logTrace("Won't check the old password of the user.");
		}

		final Map<String, Object> ret = new HashMap<>();
		if(oldPwdVerified) {
			if(StringUtil.isNullOrEmpty(newPwd)) {
				throw new RestException("Cannot update user password. New password is null or empty.", 400);
			}
			if(getMobileAuthService().checkPasswordPolicy(newPwd, oldPwd, sid.getUserName(), null, 2, getOrgId(), conn)) {
				boolean resetPwd = secSignId.equalsIgnoreCase(permissionChecker.getCurrentUser()) ? false : permissionChecker.isAdminUser() ? false : true;
				if(hasParameter("resetpwd")) {
					resetPwd = Boolean.parseBoolean(getParameterValue(new String[] { "resetpwd" }));
				}
				try {
					bl.updatePassword(sid, newPwd, resetPwd, conn);
				} catch(Exception e1) {
					Logger.logException(e1);
					throw new RestException("The password cannot be updated for '" + sid.getUserName() + "': " + e1.getMessage(), 500);
				}

				final int totpClockDrift = sid.getTotpClockDrift();

				if(totpClockDrift == 1 || totpClockDrift == 3) {
					if(forceNewUserPassword) {
						final Map<String, Object> restorationMap = createRestorationData(sid, rc, conn);
						if(restorationMap.get("restorecode") == null || ((CharSequence)restorationMap.get("restorecode")).length() != 8) {
							throw new RestException("The password cannot be updated because restoration is not enabled for '" + sid.getUserName() + "'", 404);
						} else {
							ret.putAll(restorationMap);
						}
					}
				}
			}
		} else {
			throw new RestException("The old password for '" + sid.getUserName() + "' is not correct", 400);
		}

		return ret;
	}

	/**
	 * Sets the password of a secsignid if it meets the password policy.
	 *
	 * @throws RestException if the password cannot be updated
	 */
	private final void setPassword(final SecSignID sid, final String newPwd, final boolean encrypted, final int pwdType, final RequestContext rc, final Connection conn)
			throws RestException {
		Logger.logInfo("Set user password for secsignid '" + sid.getUserName() + "'.");
		try {
			if(getMobileAuthService().checkPasswordPolicy(newPwd, null, sid.getUserName(), null, pwdType, getOrgIdOrDefault(), conn)) {
				final SecSignIdBL bl = new SecSignIdBL(rc, getServiceContext());
				bl.setInitialPassword(sid, newPwd, conn);
			}
		} catch(Exception e1) {
			Logger.logException(e1);
			throw new RestException("The password cannot be updated for '" + sid.getUserName() + "': " + e1.getMessage(), 500);
		}
	}

	/**
	 * Update deletion grace period information for a SecSign ID.
	 * 
	 * @param secSignId the name (id) of the SecSign ID
	 * @param rc the request context of the current request
	 * @param conn a database connection
	 * @throws RestException if the periods cannot be set due to permission issues or failed operation
	 */
	private final void updateDeletionGracePeriod(final String secSignId, final RequestContext rc, final Connection conn) throws RestException {
		if(!permissionChecker.hasPermission("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", rc, conn)) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to update deletion grace period.", 403);
		}
		
		Logger.logInfo("Update deletion grace period for SecSign ID '" + secSignId + "'.");
		final SecSignID sid = findSecSignId(secSignId, rc, conn);
		
		final String dltGracePeriodBegin = getParameterValue(new String[] { "dltgraceperiodbegin" });
		final String dltGracePeriodDuration = getParameterValue(new String[] { "dltgraceperiodduration" });

		Date parsedDltGracePeriodBegin = null;
		Long parsedDltGracePeriodDuration = null;
		
		if (null != dltGracePeriodBegin && !dltGracePeriodBegin.isEmpty()) {
		
			try {
				parsedDltGracePeriodBegin = parseDate(dltGracePeriodBegin);
			} catch (ParseException aParseExc) {
				throw new RestException("Could not parse the specified Deletion Grace Period Begin Date: " + aParseExc.getMessage(), 400);
			}
			
			try {
				parsedDltGracePeriodDuration = Long.valueOf(dltGracePeriodDuration);
			} catch (NumberFormatException aParseExc) {
				throw new RestException("Could not parse the specified Deletion Grace Period Duration: " + aParseExc.getMessage(), 400);
			}
			
			Logger.logInfo("Setting deletion grace period for user to begin at " + parsedDltGracePeriodBegin + " with duration of " + parsedDltGracePeriodDuration);
		} else {
			Logger.logInfo("Removing deletion grace period for user.");
		}

		if(permissionChecker.getDeletionGracePeriod() != null && isPermitted("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", rc, conn)) {
			Logger.logTrace("Store updated deletion grace period of secsignid '" + secSignId + "' in shadow database table.");
			final SecSignIDShadowDao shadowDao = new SecSignIDShadowDao(rc, getServiceContext());
			final SecSignIDShadow shadow = shadowDao.createShadow(sid);
			shadow.setShadowCreatedBy(getSessionUserId());
			shadow.setShadowDateCreated(new Date());
			if(parsedDltGracePeriodBegin == null) {
				shadow.setShadowActionType(ActionType.REMOVE_DELETION_GRACE_PERIOD);
			} else {
				shadow.setShadowActionType(ActionType.SET_DELETION_GRACE_PERIOD);	
			}
			
			shadow.setDltGracePeriodDate(parsedDltGracePeriodBegin);
			shadow.setDltGracePeriodDuration(parsedDltGracePeriodDuration);
			
			try {
				shadowDao.save(shadow, conn);
			} catch(Exception sce) {
				Logger.logException(sce);
				throw updateFailure("Cannot store deletion grace period in secsign id shadow table", sce);
			}
		} else {
			final SecSignIdBL bl = new SecSignIdBL(rc, getServiceContext());
			try {
				bl.updateGracePeriod(sid.getId(), parsedDltGracePeriodBegin, parsedDltGracePeriodDuration, conn);
			} catch (DatabaseException | ServiceException | SQLException aSQLExc) {
				Logger.logException(aSQLExc);
				Logger.logError("Can't update the grace period of the SecSign ID: " + aSQLExc.getMessage());
				throw new RestException("Can't update the grace period of the SecSign ID: " + aSQLExc.getMessage(), 500);
			}
		}
	}
	
	/**
	 * Update IdProfile of a secsignid.
	 * 
	 * @param secSignId SecSignId
	 * @param rc POST request context to use
	 * @param conn the database connection to use
	 * @throws RestException on error
	 * @throws SQLException on database errors
	 * @throws ServiceException on service errors
	 */
	private final void updateIdProfile(final String secSignId, final RequestContext rc, final Connection conn) throws RestException, SQLException, ServiceException {
		if(!secSignId.equalsIgnoreCase(permissionChecker.getCurrentUser()) && !permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", rc, conn)) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to update idprofile data.", 403);
		}
		Logger.logInfo("Update ID profile for SecSign ID '" + secSignId + "'.");
		final SecSignID sid = findSecSignId(secSignId, rc, conn);
		final IdProfileDao dao = new IdProfileDao(rc, getServiceContext());
		final Set<String> emptyAttributes = CollectionUtils.caseInsensitiveSet((List<String>) null);
		final IdProfile oldIdProfile = dao.findSecSignId(sid, conn);
		final IdProfile newIdProfile = readIdProfile(emptyAttributes);
		newIdProfile.setUserIdId(oldIdProfile.getUserIdId());
		if(secSignId.equalsIgnoreCase(permissionChecker.getCurrentUser()) && !permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", rc, conn)) {
			restrictProfileUpdate(secSignId, oldIdProfile, newIdProfile, emptyAttributes, rc, conn);
		}
		final DuplCheckConfDao conf = new DuplCheckConfDao(rc, getServiceContext());
		if(conf.isProfileUpdate(getOrgId(), conn)) {
			conf.checkDuplicate(newIdProfile, sid.getUserIdId(), getOrgId(), conn);
		}
		if(!emptyAttributes.isEmpty()) {
			newIdProfile.setUpdateNullAttributes(emptyAttributes.toArray(new String[0]));
		}
		final boolean sendPwdLetter = Boolean.parseBoolean(getParameterValue(new String[] { "checkbbs" }));

		// /////////////// handle email address changes
		final String oldEmail = oldIdProfile.getEmailAddress();
		String newEmail = getParameterValue(new String[] { "email" });

		if(newEmail != null && !newEmail.isEmpty()) {
			// check whether the new email address is a valid e-mail and only one
			// e-mail is given

			if(newEmail.contains(";") || newEmail.contains("<") || newEmail.contains(">")) {
				Logger.logError("New e-mail address is not valid \"" + newEmail + "\"");
				throw new RestException("This e-mail address is not valid.", 400);
			}

			if(newEmail.chars().filter(ch -> ch == '@').count() != 1) {
				Logger.logError("New e-mail address is not valid \"" + newEmail + "\"");
				throw new RestException("The e-mail address is not valid.", 400);
			}
		}

		final boolean forceEmailVerified = Boolean.parseBoolean(getParameterValue(new String[] { "verifiedemail" }));

		final boolean changedEmailAddress = !StringUtil.isNullOrEmpty(newEmail) && !newEmail.equalsIgnoreCase(oldEmail) && !forceEmailVerified;

		if(changedEmailAddress) {
			// mark the new e-mail address as unverified
			newIdProfile.setEmailAddressVerifd(Boolean.FALSE);
		} else {
			if(newEmail != null && !newEmail.isEmpty()) {
				// user with permissions can set an e-mail address without the need for verification
				if(forceEmailVerified) {
					newIdProfile.setEmailAddressVerifd(Boolean.TRUE);
				} else {
					newIdProfile.setEmailAddressVerifd(oldIdProfile.getEmailAddressVerifd());
				}
			} else {
				// user doesn't want to set an e-mail address
				newIdProfile.setEmailAddressVerifd(Boolean.FALSE);
			}
		}

		// //////////////// handle mobile phone nr changes and trigger sending SMS
		final String oldMobileNr = oldIdProfile.getMobilPhoneNr();
		final CountryDialingInfo mobilePhoneNrInfo = getPhoneNumber("mobilephonenr");
		final String newMobileNr = mobilePhoneNrInfo != null ? mobilePhoneNrInfo.getSortKey() : "";

		final boolean changedMobileNumber = !PhoneNumberParser.equalsPhoneNumbers(newMobileNr, oldMobileNr);

		boolean sendSMSWithConfirmationCode = (!StringUtil.isNullOrEmpty(newMobileNr) && changedMobileNumber);

		// if SMS needs to get sent, mobile nr is not verified
		if(sendSMSWithConfirmationCode) {
			newIdProfile.setMobilPhoneNrVerifd(Boolean.FALSE);
		} else if(StringUtil.isNullOrEmpty(newMobileNr)) {
			newIdProfile.setMobilPhoneNrVerifd(Boolean.FALSE);
		}

		final String oldLandlineNr = oldIdProfile.getLandlineNr();
		final CountryDialingInfo landlineNrInfo = getPhoneNumber("landlinenr");
		final String newLandlineNr = landlineNrInfo != null ? landlineNrInfo.getSortKey() : "";

		final boolean changedLandlineNr = (!StringUtil.isNullOrEmpty(newLandlineNr) && !PhoneNumberParser.equalsPhoneNumbers(newLandlineNr, oldLandlineNr));
		if(changedLandlineNr || StringUtil.isNullOrEmpty(newLandlineNr)) {
			// if landline number is not even given, set Landline as verified (only mobile nr needs verification)
			newIdProfile.setLandlineNrVerifd(Boolean.TRUE);
		}

		if(isPermitted("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", rc, conn)) {
			// set all fields which are not empty in the given idProfile
			// and that would be empty in newIdProfile to their
			// existing value from use directly in order because other-
			// wise they would be overwritten with null.

			if(newIdProfile.getTitle() == null && !emptyAttributes.contains("title")) {
				newIdProfile.setTitle(oldIdProfile.getTitle());
			}

			if(newIdProfile.getNobilityTitle() == null && !emptyAttributes.contains("NobilityTitle")) {
				newIdProfile.setNobilityTitle(oldIdProfile.getNobilityTitle());
			}

			if(newIdProfile.getFirstName() == null && !emptyAttributes.contains("FirstName")) {
				newIdProfile.setFirstName(oldIdProfile.getFirstName());
			}

			if(newIdProfile.getMiddleName() == null && !emptyAttributes.contains("MiddleName")) {
				newIdProfile.setMiddleName(oldIdProfile.getMiddleName());
			}

			if(newIdProfile.getLastName() == null && !emptyAttributes.contains("LastName")) {
				newIdProfile.setLastName(oldIdProfile.getLastName());
			}

			if(newIdProfile.getBirthDate() == null && !emptyAttributes.contains("BirthDate")) {
				newIdProfile.setBirthDate(oldIdProfile.getBirthDate());
			}

			if(newIdProfile.getBirthPlace() == null && !emptyAttributes.contains("BirthPlace")) {
				newIdProfile.setBirthPlace(oldIdProfile.getBirthPlace());
			}

			if(newIdProfile.getBirthCountry() == null && !emptyAttributes.contains("BirthCountry")) {
				newIdProfile.setBirthCountry(oldIdProfile.getBirthCountry());
			}

			if(newIdProfile.getEmailAddress() == null && !emptyAttributes.contains("EmailAddress")) {
				newIdProfile.setEmailAddress(oldIdProfile.getEmailAddress());
			}

			if(newIdProfile.getMobilPhoneNr() == null && !emptyAttributes.contains("MobilPhoneNr")) {
				newIdProfile.setMobilPhoneNr(oldIdProfile.getMobilPhoneNr());
			}

			if(newIdProfile.getSalutation() == null && !emptyAttributes.contains("Salutation")) {
				newIdProfile.setSalutation(oldIdProfile.getSalutation());
			}

			if(newIdProfile.getMailSalutation() == null && !emptyAttributes.contains("MailSalutation")) {
				newIdProfile.setMailSalutation(oldIdProfile.getMailSalutation());
			}

			if(newIdProfile.getLanguage() == null && !emptyAttributes.contains("Language")) {
				newIdProfile.setLanguage(oldIdProfile.getLanguage());
			}

			if(newIdProfile.getPosition() == null && !emptyAttributes.contains("Position")) {
				newIdProfile.setPosition(oldIdProfile.getPosition());
			}

			if(newIdProfile.getDepartment() == null && !emptyAttributes.contains("Department")) {
				newIdProfile.setDepartment(oldIdProfile.getDepartment());
			}

			if(newIdProfile.getCompanyName() == null && !emptyAttributes.contains("CompanyName")) {
				newIdProfile.setCompanyName(oldIdProfile.getCompanyName());
			}

			if(newIdProfile.getCo() == null && !emptyAttributes.contains("Co")) {
				newIdProfile.setCo(oldIdProfile.getCo());
			}

			if(newIdProfile.getAttrAddition1() == null && !emptyAttributes.contains("AttrAddition1")) {
				newIdProfile.setAddress1(oldIdProfile.getAttrAddition1());
			}

			if(newIdProfile.getAttrAddition2() == null && !emptyAttributes.contains("AttrAddition2")) {
				newIdProfile.setAddress2(oldIdProfile.getAttrAddition2());
			}

			if(newIdProfile.getAddress1() == null && !emptyAttributes.contains("Address1")) {
				newIdProfile.setAddress1(oldIdProfile.getAddress1());
			}

			if(newIdProfile.getAddress2() == null && !emptyAttributes.contains("Address2")) {
				newIdProfile.setAddress2(oldIdProfile.getAddress2());
			}

			if(newIdProfile.getCity() == null && !emptyAttributes.contains("City")) {
				newIdProfile.setCity(oldIdProfile.getCity());
			}

			if(newIdProfile.getState() == null && !emptyAttributes.contains("State")) {
				newIdProfile.setState(oldIdProfile.getState());
			}

			if(newIdProfile.getZipCode() == null && !emptyAttributes.contains("ZipCode")) {
				newIdProfile.setZipCode(oldIdProfile.getZipCode());
			}

			if(newIdProfile.getCountry() == null && !emptyAttributes.contains("Country")) {
				newIdProfile.setCountry(oldIdProfile.getCountry());
			}

			if(newIdProfile.getUserPrincipalName() == null && !emptyAttributes.contains("userPrincipalName")) {
				newIdProfile.setUserPrincipalName(oldIdProfile.getUserPrincipalName());
			}

			if(newIdProfile.getAdObjectGUID() == null && !emptyAttributes.contains("adObjectGuid")) {
				newIdProfile.setAdObjectGUID(oldIdProfile.getAdObjectGUID());
			}

			if(newIdProfile.getAdObjectSid() == null && !emptyAttributes.contains("adObjectSid")) {
				newIdProfile.setAdObjectSid(oldIdProfile.getAdObjectSid());
			}

			// store data into shadow table
			Logger.logTrace("Store idprofile for secsignid '" + secSignId + "' in shadow database table.");
			final IdProfileShadowDao shadowDao = new IdProfileShadowDao(rc, getServiceContext());
			final IdProfileShadow shadow = shadowDao.createShadow(newIdProfile);
			shadow.setShadowCreatedBy(getSessionUserId());
			shadow.setShadowOrgId(getOrgId());
			shadow.setShadowDateCreated(new Date());
			if(sendPwdLetter && Boolean.parseBoolean(getParameterValue(new String[] { "sendpwdletter" }))) {
				shadow.setShadowActionType(ActionType.UPDATE_WITH_PASSWORD_LETTER);
			} else {
				shadow.setShadowActionType(ActionType.UPDATE);
			}

			try {
				shadowDao.save(shadow, conn);
			} catch(DatabaseException de) {
				Logger.logException(de);
				throw updateFailure("Cannot store id profile of SecSignID '" + secSignId + "' in shadow table", de);
			} catch(SQLIntegrityConstraintViolationException sce) {
				Logger.logException(sce);
				throw new RestException("Cannot update id profile of SecSignID '" + secSignId + "' because another update needs to be confirmed first", 409);
			}
		} else {
			if(changedMobileNumber && isPermitted("welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber", rc, conn)) {

				// store the mobile phone number change into shadow table
				Logger.logTrace("Store idprofile for secsignid '" + secSignId + "' in shadow database table for mobile phone number change.");
				final IdProfileShadowDao shadowDao = new IdProfileShadowDao(rc, getServiceContext());
				final IdProfileShadow shadow = new IdProfileShadow();
				shadow.setShadowDateCreated(new Date());
				shadow.setUserIdId(newIdProfile.getUserIdId());
				shadow.setShadowCreatedBy(getSessionUserId());
				shadow.setShadowOrgId(getOrgId());
				shadow.setMobilPhoneNr(newIdProfile.getMobilPhoneNr());
				shadow.setShadowActionType(ActionType.CHANGE_MOBILE_PHONE_NR);

				try {
					shadowDao.save(shadow, conn);
				} catch(DatabaseException de) {
					Logger.logException(de);
					throw updateFailure("Cannot store id profile of SecSignID '" + secSignId + "' in shadow table", de);
				} catch(SQLIntegrityConstraintViolationException sce) {
					Logger.logException(sce);
					throw new RestException("Cannot update id profile of SecSignID '" + secSignId + "' because another update needs to be confirmed first", 409);
				}

				// mobile phone number update is put into different database
				// table so don't update it in the idprofiles database table
				newIdProfile.setMobilPhoneNr(oldIdProfile.getMobilPhoneNr());
				emptyAttributes.remove("MobilPhoneNr");
			}

			try {
				final IdProfile searchProfile = new IdProfile();
				searchProfile.setUserIdId(sid.getUserIdId());
				dao.update(newIdProfile, searchProfile, conn);

				// do actions if emailAddress or mobilephonenr has changed:
				// send new email/sms for confirmation
				if(changedEmailAddress) {
					Logger.logInfo("Will send an e-mail with a confirmation link for the updated e-mail address of SecSign ID '" + secSignId + "'.");

					boolean confirmationEmailSent = false;
					try {
						confirmationEmailSent = getMobileAuthService().sendEmailConfirmation(secSignId, getOrgIdOrDefault(), newIdProfile.getEmailAddress(), conn);
					} catch(MobileDeviceNotFoundException mdnfe) {
						throw updateFailure("Sending the e-mail with the confirmation code to SecSign ID '" + secSignId + "' failed: " + mdnfe.getMessage(), mdnfe);
					}

					if(!confirmationEmailSent) {
						throw new RestException("Could not send e-mail with the e-mail address confirmation code to SecSign ID '" + secSignId + "'", 500);
					}
				}

				if(sendSMSWithConfirmationCode) {
					if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.confirmMobilePhoneNumber", rc, conn)) {
						// get client informationn
						final InetAddress clientAddr = getClientAddress();
						final String clientIP = clientAddr != null ? clientAddr.getHostAddress() : null;
						final String clientUserAgent = getClientInfo().getUserAgent();

						Logger.logInfo("Will send an SMS with a confirmation code for the updated mobile phone number of SecSign ID '" + secSignId + "'.");
						try {
							getMobileAuthService().sendSmsConfirmationCode(sid, true, null, clientIP, clientUserAgent, getOrgId(), Integer.valueOf(57), conn);
						} catch(MobileDeviceNotFoundException mdnfe) {
							Logger.logException(mdnfe);
							throw updateFailure("Sending the SMS with the confirmation code to SecSign ID '" + secSignId + "' failed: " + mdnfe.getMessage(), mdnfe);
						}
					}
				}

				// send job to BBS system if sendpwdletter parameter is set
				if(sendPwdLetter && Boolean.parseBoolean(getParameterValue(new String[] { "sendpwdletter" }))) {
					final ServerConfig appsettings = rc.getAppServerSettings();
					final String bbsurl2 = appsettings.getBbsUrl2();

					Logger.logTrace("User is sent a password letter to BBS system '" + bbsurl2 + "' because of an user profile update of user '" + sid + "'.");
					if(bbsurl2 == null) {
						throw new RestException("Cannot export data to BBS because no url for BBS was specified in properties.", 500);
					}

					// Send starter letter
					try {
						getMobileAuthService().sendPasswordLetter(sid, getSessionUserId(), getSessionUserId(), false, false, conn);
					} catch(MobileDeviceNotFoundException mdnfe) {
						Logger.logException(mdnfe);
						throw updateFailure("The starter letter cannot be sent for '" + sid.getUserName() + "'", mdnfe);
					}
				}
			} catch(DatabaseException de) {
				Logger.logException(de);
				throw updateFailure("Cannot update the ID profile of SecSignID '" + secSignId + "': " + de.getMessage(), de);
			}
		}

		if(secSignId.equalsIgnoreCase(permissionChecker.getCurrentUser())) {
			activateSession();
		} else {
			invalidateSessions(new Long[] { sid.getUserIdId() });
		}
	}

}
