package welroren.secsignersigg;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileConf;

public class SecSignIdDetailsResource extends UserResource {
	
	
	private static final String[] resourceNames = { 
		"secsignid",
		"restoration",
		"groups",
		"usergroups",
		"fido",
		"smartcard",
		"password",
		"devices",
		"person",
		"idprofile",
		"shippingaddress",
		"extdata",
		"status",
		"statistics",
		"history",
		"pwdstatistics",
		"bbs",
		"totp",
		"password",
		"certificate",
		"signunits",
		"sigimages",
		"usercontingent",
		"dltgraceperiod"
	};
	
	private boolean accessGranted;

	@SuppressWarnings("unused")
	private final void updateSoftKey(String secSignId, RequestContext requestContext, Connection connection) throws RestException {
		if (!secSignId.equalsIgnoreCase(permissionChecker.getLoggedInSecSignId())) {
			if (!permissionChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateSoftKeyForSecSignID", requestContext, connection)) {
				throw new RestException("User '" + this.permissionChecker.getUserName() + "' is not allowed to update softkey.", 403);
			}
		}
		logger.logInfo("Update softkey for SecSign ID '"+secSignId+"'.");
		SecSignID secSignID = loadSecSignId(secSignId, requestContext, connection);
		DocumentContent softKey = getUploadedDocuments().getDocument("softkey");
		// A missing upload and an empty upload (size 0) are both refused with status 405.
		if (softKey == null || (softKey.getSize()<1)) {
			throw new RestException("No softkey uploaded.", 405);
		}
		byte[] softkeyBytes = softKey.getContent();
		// The "pin" header is required and is passed on as the soft key encryption password. The
		// PUK stays null.
		String pin = getHeaderValue(new String[] {"pin"});
		String puk = null;
		if (pin == null) {
			throw new RestException("No softkey encryption password specified in update request.", 405);
		}

		Long secSignIdId = secSignID.getUserIdId();
		Long organizationId = getOrgId2();
		try {
			getMobileAuthService().storeSoftKey(
					null,
					softkeyBytes,
					null,
					pin,
					puk,
					null,
					organizationId,
					secSignIdId,
					false,
					null,
					1,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					connection);
		} catch (final Exception e) {
			// Any failure while storing is logged and turned into a server error that keeps the
			// cause.
			logger.logException(e);
			throw serverErrorWithCause("Cannot update user softkey", e);
		}
	}
	
	
	@SuppressWarnings("unused")
	private final void deleteSoftKey(String secSignId, RequestContext requestContext, Connection connection) throws RestException, ServiceException, SQLException {
		if (!secSignId.equalsIgnoreCase(permissionChecker.getLoggedInSecSignId())) {
			if (!permissionChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.deleteSoftKeyForSecSignID", requestContext, connection)) {
				throw new RestException("User '" + this.permissionChecker.getUserName() + "' is not allowed to delete softkey.", 403);
			}
		}
		logger.logInfo("Delete softkey for SecSign ID '"+secSignId+"'.");
		SecSignID secSignID = loadSecSignId(secSignId, requestContext, connection);
		deleteSoftKeysOfUser(secSignID.getUserIdId(), requestContext, connection);
	}
	
	
	@SuppressWarnings("unused")
	private final void deleteCertificate(String secSignId, Long certificateId, RequestContext requestContext, Connection connection) throws RestException, ServiceException, SQLException {
		if (!secSignId.equalsIgnoreCase(permissionChecker.getLoggedInSecSignId())) {
			if (!permissionChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.deleteSoftKeyForSecSignID", requestContext, connection)) {
				throw new RestException("User '" + this.permissionChecker.getUserName() + "' is not allowed to delete certificate or softkey.", 403);
			}
		}
		logger.logInfo("Delete certificate with ID '"+certificateId+"' for SecSign ID '"+secSignId+"'.");
		SecSignID secSignID = loadSecSignId(secSignId, requestContext, connection);
		deleteCertificateAndSoftKey(secSignID.getUserIdId(), certificateId, requestContext, connection);
	}
	
	
	/**
	 * Applies the organization's profile edit rules to an incoming profile update before it is
	 * stored. For every field the configuration marks as not editable, a request that changes the
	 * value is rejected. A request that keeps the value has the field set to null and its name
	 * removed from updatedAttributes, so the stored value is left untouched. Without a profile
	 * configuration for the organization, every field passes unchanged.
	 */
	private final void restrictProfileUpdate(final String secSignId, final IdProfile existingProfile, final IdProfile newProfile, final Set<String> updatedAttributes, RequestContext requestContext, Connection connection)
			throws RestException, ServiceException, SQLException {
		final IdProfileConfDao idProfileConfDao = new IdProfileConfDao(requestContext, getIdentityProvider());
		final IdProfileConf idProfileConf = idProfileConfDao.findByOrgId(getOrgId2(), connection);
		
		// A null configuration means no edit restrictions exist for this organization, so nothing
		// is checked or removed.
		if (idProfileConf != null) {
			if (SoapUtils.isFalse(idProfileConf.getTitleEdit())) {
				// StringUtil.isEqual decides equality here. A field sent with the same value as
				// stored counts as "not edited" and is accepted.
				if (!StringUtil.isEqual(existingProfile.getTitle(),newProfile.getTitle())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'title'.");
				}
				else {
					newProfile.setTitle(null);
					// The removed names must match the attribute names the caller put into the
					// set, casing included. Here that is "title", while later fields use
					// "FirstName", "upn" or "adguid".
					updatedAttributes.remove("title");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getNobilityTitlEdit())) {
				if (!StringUtil.isEqual(existingProfile.getNobilityTitle(),newProfile.getNobilityTitle())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'NobilityTitle'.");
				}
				else {
					newProfile.setNobilityTitle(null);
					updatedAttributes.remove("NobilityTitle");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getLanguageEdit())) {
				final String language1 = existingProfile.getLanguage();
				final String language2 = newProfile.getLanguage();
					//user is not allowed to change the user profile language. Language cannot be edited.
				if (language1 != null && language2 != null && !language1.equalsIgnoreCase(language2)) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'language'.");
				}
				else {
					newProfile.setLanguage(null);
						//the provided value is ignored.
					updatedAttributes.remove("language");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getFirstNameEdit())) {
				if (!StringUtil.isEqual(existingProfile.getFirstName(),newProfile.getFirstName())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'firstname'.");
				}
				else {
					newProfile.setFirstName(null);
					updatedAttributes.remove("FirstName");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getMiddleNameEdit())) {
				if (!StringUtil.isEqual(existingProfile.getMiddleName(),newProfile.getMiddleName())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'middlename'.");
				}
				else {
					newProfile.setMiddleName(null);
					updatedAttributes.remove("MiddleName");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getLastNameEdit())) {
				if (!StringUtil.isEqual(existingProfile.getLastName(),newProfile.getLastName())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'lastname'.");
				}
				else {
					newProfile.setLastName(null);
					updatedAttributes.remove("LastName");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getBirthDateEdit())) {
				final Date date1 = existingProfile.getBirthDate();
				final Date date2 = newProfile.getBirthDate();
				// Birth date is rejected when both dates are set and differ, or when none is
				// stored and one is sent. Sending null while a date is stored is accepted.
				if (date1 != null && date2 != null) {
					if (date1.compareTo(date2) != 0) {
						throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'birthdate'.");
					}
				}
				else if (date1 == null && date2 != null) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'birthdate'.");
				}
				// Reached only when no exception was thrown above. The date is always dropped from
				// the update, whatever the request sent.
				newProfile.setBirthDate(null);
				updatedAttributes.remove("BirthDate");
			}
			if (SoapUtils.isFalse(idProfileConf.getBirthPlaceEdit())) {
				if (!StringUtil.isEqual(existingProfile.getBirthPlace(),newProfile.getBirthPlace())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'birthplace'.");
				}
				else {
					newProfile.setBirthPlace(null);
					updatedAttributes.remove("BirthPlace");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getBirthCountryEdit())) {
				if (!StringUtil.isEqual(existingProfile.getBirthCountry(),newProfile.getBirthCountry())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'birthcountry'.");
				}
				else {
					newProfile.setBirthCountry(null);
					updatedAttributes.remove("BirthCountry");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getEmailAddressEdit())) {
				if (!StringUtil.isEqual(existingProfile.getEmailAddress(),newProfile.getEmailAddress())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'emailaddress'.");
				}
				else {
					newProfile.setEmailAddress(null);
					updatedAttributes.remove("EmailAddress");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getMobilPhoneNrEdit())) {
				if (!StringUtil.isEqual(existingProfile.getMobilPhoneNr(),newProfile.getMobilPhoneNr())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'mobilephonenr'.");
				}
				else {
					newProfile.setMobilPhoneNr(null);
					updatedAttributes.remove("MobilPhoneNr");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getLandlineNrEdit())) {
				if (!StringUtil.isEqual(existingProfile.getLandlineNr(),newProfile.getLandlineNr())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'landlinenr'.");
				}
				else {
					newProfile.setLandlineNr(null);
					updatedAttributes.remove("LandlineNr");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getPositionEdit())) {
				if (!StringUtil.isEqual(existingProfile.getPosition(),newProfile.getPosition())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'position'.");
				}
				else {
					newProfile.setPosition(null);
					updatedAttributes.remove("Position");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getDepartmentEdit())) {
				if (!StringUtil.isEqual(existingProfile.getDepartment(),newProfile.getDepartment())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'department'.");
				}
				else {
					newProfile.setDepartment(null);
					updatedAttributes.remove("Department");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getUpnEdit())) {
				if (!StringUtil.isEqual(existingProfile.getUserPrincipalName(),newProfile.getUserPrincipalName())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'userPrincipalName'.");
				}
				else {
					newProfile.setUserPrincipalName(null);
					updatedAttributes.remove("upn");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getAdGuidEdit())) {
				if (!StringUtil.isEqual(existingProfile.getAdObjectGUID(),newProfile.getAdObjectGUID())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'AD object GUID'.");
				}
				else {
					newProfile.setAdObjectGUID(null);
					updatedAttributes.remove("adguid");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getAdSidEdit())) {
				if (!StringUtil.isEqual(existingProfile.getAdObjectSid(),newProfile.getAdObjectSid())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'AD object SID'.");
				}
				else {
					newProfile.setAdObjectSid(null);
					updatedAttributes.remove("adsid");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getCompanyNameEdit())) {
				if (!StringUtil.isEqual(existingProfile.getCompanyName(),newProfile.getCompanyName())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'companyname'.");
				}
				else {
					newProfile.setCompanyName(null);
					updatedAttributes.remove("CompanyName");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getSalutationEdit())) {
				if (!StringUtil.isEqual(existingProfile.getSalutation(),newProfile.getSalutation())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'salutation'.");
				}
				else {
					newProfile.setSalutation(null);
					updatedAttributes.remove("Salutation");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getMailSalutEdit())) {
				if (!StringUtil.isEqual(existingProfile.getMailSalutation(),newProfile.getMailSalutation())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'mailsalutation'.");
				}
				else {
					newProfile.setMailSalutation(null);
					updatedAttributes.remove("MailSalutation");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getAddress1Edit())) {
				if (!StringUtil.isEqual(existingProfile.getAddress1(),newProfile.getAddress1())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'adress1'.");
				}
				else {
					newProfile.setAddress1(null);
					updatedAttributes.remove("Address1");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getAddress2Edit())) {
				if (!StringUtil.isEqual(existingProfile.getAddress2(),newProfile.getAddress2())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'address2'.");
				}
				else {
					newProfile.setAddress2(null);
					updatedAttributes.remove("Address2");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getCoEdit())) {
				if (!StringUtil.isEqual(existingProfile.getCo(),newProfile.getCo())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'co'.");
				}
				else {
					newProfile.setCo(null);
					updatedAttributes.remove("Co");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getAttrAddition1Edit())) {
				if (!StringUtil.isEqual(existingProfile.getAttrAddition1(),newProfile.getAttrAddition1())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'attraddition1'.");
				}
				else {
					newProfile.setAttrAddition1(null);
					updatedAttributes.remove("AttrAddition1");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getAttrAddition2Edit())) {
				if (!StringUtil.isEqual(existingProfile.getAttrAddition2(),newProfile.getAttrAddition2())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'attraddition2'.");
				}
				else {
					newProfile.setAttrAddition2(null);
					updatedAttributes.remove("AttrAddition2");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getCityEdit())) {
				if (!StringUtil.isEqual(existingProfile.getCity(),newProfile.getCity())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'city'.");
				}
				else {
					newProfile.setCity(null);
					updatedAttributes.remove("City");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getZipCodeEdit())) {
				if (!StringUtil.isEqual(existingProfile.getZipCode(),newProfile.getZipCode())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'zip code'.");
				}
				else {
					newProfile.setZipCode(null);
					updatedAttributes.remove("ZipCode");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getStateEdit())) {
				if (!StringUtil.isEqual(existingProfile.getState(),newProfile.getState())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'state'.");
				}
				else {
					newProfile.setState(null);
					updatedAttributes.remove("State");
				}
			}
			if (SoapUtils.isFalse(idProfileConf.getCountryEdit())) {
				final String country1 = existingProfile.getCountry();
				final String country2 = newProfile.getCountry();
					//user is not allowed to change the user profile country. Country cannot be edited.
				if (country1 != null && country2 != null && !country1.equalsIgnoreCase(country2)) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'country'.");
				}
				else {
					newProfile.setCountry(null);
						//the provided value is ignored.
					updatedAttributes.remove("Country");
				}
			}
		}
	}
	
	/**
	 * Marks the selected contact fields as verified in the ID profile. Each flag has its own
	 * permission, and all checks run before anything is written, so a refused flag leaves the
	 * profile unchanged. The texts appended to the accumulator only feed the log line.
	 */
	private final void confirmContactData(String secSignId, boolean verifyEmailAddress, boolean verifyMobilePhoneNumber, boolean verifyLanlineNumber, RequestContext requestContext, Connection connection) throws RestException, SQLException, ServiceException {
		StringBuilder confirmationTypeAccumulator = new StringBuilder();
		// Only the verified flags are set on this object, so the update touches only those
		// columns. The row is selected by the user ID in updateConstraintProfile.
		IdProfile updatedProfileData = new IdProfile();
		if (verifyEmailAddress) {
			if (!permissionChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.confirmMailAddress", requestContext, connection)) {
				throw new RestException("User '" + this.permissionChecker.getUserName() + "' is not allowed to confirm email address or mobile phone number data.", 403);
			}
			confirmationTypeAccumulator.append("e-mail address ");
			updatedProfileData.setEmailAddressVerifd(Boolean.TRUE);
		}
		if (verifyMobilePhoneNumber) {
			if (!permissionChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.confirmMobilePhoneNumber", requestContext, connection)) {
				throw new RestException("User '" + this.permissionChecker.getUserName() + "' is not allowed to confirm email address or mobile phone number data.", 403);
			}
			confirmationTypeAccumulator.append("mobile phone number ");
			updatedProfileData.setMobilPhoneNrVerifd(Boolean.TRUE);
		}
		if (verifyLanlineNumber) {
			if (!permissionChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.confirmLandLinePhoneNumber", requestContext, connection)) {
				throw new RestException("User '" + this.permissionChecker.getUserName() + "' is not allowed to confirm email address or mobile phone number data.", 403);
			}
			confirmationTypeAccumulator.append("landline number ");
			updatedProfileData.setLandlineNrVerifd(Boolean.TRUE);
		}
		logger.logInfo("Setting the " + confirmationTypeAccumulator + " as confirmed for SecSign ID  '" + secSignId + "'.");
		SecSignIdBL secSignIdBL = new SecSignIdBL(requestContext, getIdentityProvider());
		long secSignIdId = secSignIdBL.findUserIdId(secSignId, getOrgIdOrDefault(), connection);
		IdProfileDao idProfileDao = new IdProfileDao(requestContext, getIdentityProvider());
		IdProfile updateConstraintProfile = new IdProfile();
		updateConstraintProfile.setUserIdId(secSignIdId);
		long rowsUpdated;
		try {
			rowsUpdated = idProfileDao.updateObject(updatedProfileData, updateConstraintProfile, connection);
		} catch (DatabaseException e) {
			this.logger.logException(e);
			throw new RestException("Could not update the ID profile of the SecSign ID '" + secSignId + "': " + e.getMessage(), e);
		}
		// Exactly one profile row must belong to the SecSign ID. Any other count is reported as a
		// failure after the update has been issued.
		if (1L != rowsUpdated) {
			throw new RestException("The update of the ID profile of the SecSign ID '" + secSignId + "' updated " + rowsUpdated
					+ " rows instead of 1.");
		}
	}
	
	
	/**
	 * The logged-in user may change their own TOTP secret; anyone else needs the updateTotpSecret
	 * permission.
	 */
	private final void changeTotpSecret(String secSignId, RequestContext requestContext, Connection connection) throws RestException, SQLException, ServiceException {
		if (!secSignId.equalsIgnoreCase(permissionChecker.getLoggedInSecSignId()) &&
			!permissionChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateTotpSecret", requestContext, connection)) {
			throw new RestException("User '" + this.permissionChecker.getUserName() + "' is not allowed to update the TOTP shared secret.", 403);
		}
		updateTotpSecret(secSignId, requestContext, connection);
	}
	
	
	/**
	 * Replaces or clears the TOTP shared secret of an existing SecSign ID. The secret is stored
	 * Base64-encoded, and the update must hit exactly one row, keyed by the ID's getId3 value.
	 */
	public void updateTotpSecret(String secSignId, RequestContext requestContext, Connection connection) throws RestException, SQLException, ServiceException {
		logger.logInfo("Updating the TOTP shared secret of the SecSign ID '" + secSignId + "'.");
		byte[] totpSecretBytes = parseTotpSecret(secSignId);
		SecSignID existingSecSignID = findSecSignId(secSignId, true, requestContext, connection);
		SecSignIdBL secSignIdBL = new SecSignIdBL(requestContext, getIdentityProvider());
		SecSignID constraintSecrigSignID = new SecSignID();
		constraintSecrigSignID.setId(existingSecSignID.getId3());
		SecSignID newSecSignID = new SecSignID();
		// A plain null setter would be skipped by the update. Naming "totpSecret" as a selected
		// attribute makes the column be written as null.
		if (null == totpSecretBytes) {
			// without a secret the TOTP secret column is reset
			newSecSignID.setSelectedAttributes(new String[] {"totpSecret"});
		}
		else {
			newSecSignID.setTotpSecret(Base64Codec.encode(totpSecretBytes));
		}
		long rowsUpdated;
		try {
			rowsUpdated = secSignIdBL.updateObjectChecked(newSecSignID, constraintSecrigSignID, connection);
		} catch (DatabaseException e) {
			logger.logException(e);
			throw new RestException("Failed to update the shared TOTP secret of SecSignID '" + secSignId + "': " + e.getMessage(), 500, e);
		}
		// More or fewer than one changed row means the constraint did not identify exactly this
		// ID, which is reported as a server error.
		if (1L != rowsUpdated) {
			throw new RestException("The update of the shared TOTP secret of SecSignID '" + secSignId
					+ "' changed " + rowsUpdated + " rows in the database instead of 1.", 500);
		}
	}
	
	/**
	 * Reads the TOTP secret from the request headers. "totpsecrethex" supplies a secret and
	 * "generatetotpsecret=true" asks for a random one; both together are refused. Returns null
	 * when neither is given, and the caller then clears the stored secret.
	 */
	private final byte[] parseTotpSecret(String secSignId) throws RestException {
		byte[] totpSecretBytes = null;
		// Boolean.parseBoolean returns false for a missing header or any text other than "true"
		// (case ignored), so generation only happens on an explicit request.
		boolean generateSecret = Boolean.parseBoolean(getHeaderValue(new String[] {"generatetotpsecret"}));
		String totpSecretHex = getHeaderValue(new String[] {"totpsecrethex"});
		if (StringUtil.isNotEmpty(totpSecretHex)) {
			logger.logVerbose("Storing the supplied TOTP shared secret for the SecSign ID user " + secSignId);
			if (generateSecret) {
				throw new RestException(
						"Either a TOTP shared secret can be supplied or the server can be asked to generate one. Both at the same time is not possible.",
						500);
			}
			try {
				// Base32 is tried first, and hex only if Base32 decoding throws. A 20-byte secret
				// is 32 Base32 characters (32 × 5 bits = 160 bits) or 40 hex characters.
				totpSecretBytes = new Base32().decode(totpSecretHex);
			} catch (IllegalArgumentException e) {
				logger.logVerbose("The supplied TOTP shared secret for the SecSign ID user " + secSignId
						+ " is not in Base32 format. Will try hexadecimal format.");
				try {
					totpSecretBytes = HexUtil.fromHex(totpSecretHex);
				} catch (IllegalArgumentException e1) {
					throw new RestException("The supplied TOTP shared secret for new SecSign ID user " + secSignId
							+ " is neither in Base32 format nor a in hexadecimal format. Example for the expected format of an SHA-1 shared secret: 01F90F1928D62A0A1C4B9ECF06EA2DFD950D7A5A.",
							500);
				}
			}
			// Only 20 bytes, the SHA-1 key size, or an empty result are accepted. A 16-byte secret
			// (32 hex characters) is rejected here.
			if (totpSecretBytes.length != 20 && totpSecretBytes.length != 0) {
				throw new RestException("The supplied TOTP shared secret for the new SecSign ID user " + secSignId + " is "
						+ totpSecretBytes.length + " bytes long. It must be 20 bytes long for SHA-1.", 500);
			}
		}
		if (generateSecret) {
			logger.logVerbose("Generating a TOTP shared secret (SHA-1) for the SecSign ID user " + secSignId);
			// A generated secret is always 20 bytes from the shared SecureRandom, matching the
			// length accepted for supplied secrets.
			totpSecretBytes = new byte[20];
			RequestContext.getSecureRandom().nextBytes(totpSecretBytes);
		}
		return totpSecretBytes;
	}
	
	@SuppressWarnings("unused")
	private final Map<String, Object> migrateSecSignIdFromRequest(String secSignId, RequestContext requestContext, Connection connection)
			throws RestException, ServiceException, SQLException {
		if (!permissionChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId", requestContext, connection)) {
			throw new RestException("User '" + this.permissionChecker.getUserName() + "' is not allowed to migrate secsignid.", 403);
		}
		String newSecSignId = getHeaderValue(new String[] {"secsignid"});
		return migrateOrStoreShadow(secSignId, newSecSignId, requestContext, connection);
	}
	
	// Stores the migration in the shadow table when it needs approval, otherwise migrates directly.
	private final Map<String, Object> migrateOrStoreShadow(String oldSecSignId, String newSecSignId, RequestContext requestContext, Connection connection) throws RestException, ServiceException, SQLException {
		oldSecSignId = oldSecSignId.toLowerCase();
		newSecSignId = newSecSignId.toLowerCase();
		// When approval is required, the migration is only recorded as a shadow entry and an empty
		// map is returned. The rename happens later, when the entry is confirmed.
		if (requiresApproval("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId", requestContext, connection)) {
			logger.logTrace("Store secsign id migration of secsignid '" + oldSecSignId + "' in shadow database table.");
			SecSignID existingSecSignID = loadSecSignId(oldSecSignId, requestContext, connection);
			// The target name must be free both as an existing ID and as the target of any pending
			// migration, checked in that order.
			SecSignID newSecSignID = findSecSignId(newSecSignId, false, requestContext, connection);
			if (newSecSignID != null) {
				throw new RestException("Cannot migrate SecSignID '" + oldSecSignId + "' to '" + newSecSignId + "' because another user already exists with the name '" + newSecSignId + "'.", 400);
			}
			SecSignIDShadowDao secSignIDShadowDao = new SecSignIDShadowDao(requestContext, getIdentityProvider());
			SecSignIDShadow secSignIDShadowCriterias = new SecSignIDShadow();
			secSignIDShadowCriterias.setNewSecSignId(newSecSignId);
			long numOfShadowEntries = secSignIDShadowDao.countObjects(secSignIDShadowCriterias, connection);
			if (numOfShadowEntries > 0L) {
				throw new RestException("Cannot migrate SecSignID '" + oldSecSignId + "' to '" + newSecSignId + "' because the new user name is already in use for another migration to be confirmed", 400);
			}
			SecSignIDShadow secSignIDShadow = secSignIDShadowDao.createShadow(existingSecSignID);
			secSignIDShadow.setShadowCreatedBy(getCurrentUser());
			secSignIDShadow.setShadowActionType(ActionType.MIGRATION);
			secSignIDShadow.setShadowDateCreated(new Date());
			secSignIDShadow.setMigration(Boolean.TRUE);
			secSignIDShadow.setNewSecSignId(newSecSignId);
			try {
				secSignIDShadowDao.save(secSignIDShadow, connection);
			} catch (SQLIntegrityConstraintViolationException e) {
				logger.logException(e);
				throw new RestException("Cannot migrate SecSignID '" + oldSecSignId
						+ "' because another migration or password reset needs to be confirmed first", 409);
			} catch (Exception e) {
				logger.logException(e);
				throw serverErrorWithCause("Cannot store reset password in secsign id shadow table", e);
			}
			return new HashMap<String, Object>();
		}
		// Without the approval requirement, the migration runs immediately and returns its result.
		return migrateSecSignId(oldSecSignId, newSecSignId, getCurrentUser(), null, requestContext, connection);
	}

}
