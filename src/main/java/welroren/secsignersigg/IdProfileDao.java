/*
 * Reads and writes users' ID profiles and converts them to and from other shapes. Static helpers
 * build a profile from an external user, a person or a workflow step signer, and flatten a profile
 * into a map with lowercase keys and parsed phone number parts. The update override wraps the base
 * update: it resolves the user's SecSignID and, when the org enables profile change history, reads
 * the stored profile before updating and records a mobile number change afterwards. Lookups by
 * user id expect at most one profile, and toContactData turns that profile into a
 * DistinguishedName.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.workflow.bo.WorkflStepSigner;

public class IdProfileDao extends BaseDao<IdProfile> {
	/**
	 * A null input yields an empty profile rather than null; the other two converters behave the
	 * same way.
	 */
	public static IdProfile fromExternalUser(ExternalUser externalUser) {
		IdProfile profile = new IdProfile();
		if(externalUser != null) {
			profile.setTitle(externalUser.getTitle());
			profile.setFirstName(externalUser.getFirstName());
			profile.setLastName(externalUser.getLastName());
			profile.setMobilPhoneNr(externalUser.getMobilePhoneNr());
			profile.setCompanyName(externalUser.getCompanyName());
			profile.setEmailAddress(externalUser.getEmailAddress());
		}
		return profile;
	}

	/**
	 * No mobile number is copied from a Person, so the profile's mobile number stays unset.
	 */
	public static IdProfile fromPerson(Person person) {
		IdProfile profile = new IdProfile();
		if(person != null) {
			profile.setTitle(person.getTitle());
			profile.setFirstName(person.getFirstName());
			profile.setLastName(person.getLastName());
			profile.setCompanyName(person.getOrganizationName());
			profile.setEmailAddress(person.getEmail());
		}
		return profile;
	}

	public static IdProfile fromWorkflowStepSigner(WorkflStepSigner signer) {
		IdProfile profile = new IdProfile();
		if(signer != null) {
			profile.setTitle(signer.getSignerTitle());
			profile.setFirstName(signer.getSignerFirstName());
			profile.setLastName(signer.getSignerLastName());
			profile.setMobilPhoneNr(signer.getMobilePhoneNr());
			profile.setCompanyName(signer.getSignerCompany());
			profile.setEmailAddress(signer.getEffectiveEmailAddress());
		}
		return profile;
	}

	/**
	 * Starts from the base map of the business object and adds profile fields under fixed
	 * lowercase keys; the birth date keys are first written as null so they exist even when no
	 * birth date is set.
	 */
	public static Map<String, Object> toMap(IdProfile profile) {
		Map<String, Object> map = getBoAsMap(profile);
		map.put("language", profile.getLanguage());
		map.put("title", profile.getTitle());
		map.put("nobilitytitle", profile.getNobilityTitle());
		map.put("firstname", profile.getFirstName());
		map.put("middlename", profile.getMiddleName());
		map.put("lastname", profile.getLastName());
		map.put("email", profile.getEmailAddress());
		map.put("emailverified", profile.getEmailAddressVerifd());
		map.put("birthplace", profile.getBirthPlace());
		map.put("birthcountry", profile.getBirthCountry());
		map.put("birthdate",null);
		map.put("birthdateiso",null);
		if(profile.getBirthDate() != null) {
			map.put("birthdate",profile.getBirthDate());
			// SimpleDateFormat uses the JVM default time zone here, and the Z pattern writes the
			// offset without a colon, for example +0100.
			map.put("birthdateiso",new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(profile.getBirthDate()));
		}
		// Each phone number expands into six keys with the given prefix: mobilephonenr,
		// mobilephonenrformatted, mobilephonenrcountrycode, mobilephonenrcountrycodewithplus,
		// mobilephonenrtrailing and mobilephonenrregioncode.
		putPhoneNumberEntries(profile.getMobilPhoneNr(), "mobilephonenr", map);
		map.put("mobilephonenrverified", profile.getMobilPhoneNrVerifd());
		putPhoneNumberEntries(profile.getLandlineNr(), "landlinenr", map);
		map.put("landlinenrverified", profile.getLandlineNrVerifd());
		map.put("address1", profile.getAddress1());
		map.put("address2", profile.getAddress2());
		map.put("salutation", profile.getSalutation());
		map.put("mailsalutation", profile.getMailSalutation());
		map.put("co", profile.getCo());
		map.put("attraddition1", profile.getAttrAddition1());
		map.put("attraddition2", profile.getAttrAddition2());
		map.put("position", profile.getPosition());
		map.put("department", profile.getDepartment());
		map.put("company", profile.getCompanyName());
		map.put("city", profile.getCity());
		map.put("zip", profile.getZipCode());
		map.put("state", profile.getState());
		map.put("country", profile.getCountry());
		map.put("useridid", profile.getUserIdId());
		map.put("secsignid", profile.getSecSignId());
		map.put("upn", profile.getUserPrincipalName());
		map.put("adguid", profile.getAdObjectGUID());
		map.put("adsid", profile.getAdObjectSid());

		return map;
	}

	public static void putPhoneNumberEntries(String phoneNumber, String mapKeyPrefix, Map<String, Object> map) {
		// A null or empty number sets all six keys to null, so the set of keys stays the same in
		// every case.
		if(StringUtil.isNullOrEmpty(phoneNumber)) {
			map.put(mapKeyPrefix, null);
			map.put(mapKeyPrefix + "formatted", null);
			map.put(mapKeyPrefix + "countrycode", null);
			map.put(mapKeyPrefix + "countrycodewithplus", null);
			map.put(mapKeyPrefix + "trailing", null);
			map.put(mapKeyPrefix + "regioncode", null);
		} else {
			CountryDialingInfo phoneInfo = PhoneNumberParser.parse(phoneNumber);
			// When parse returns null, the keys take their values from a CountryDialingInfo built
			// from fixed arguments instead of being null.
			if(phoneInfo == null) {
				phoneInfo = new CountryDialingInfo("0",0,"0","0");
			}
			map.put(mapKeyPrefix, phoneInfo.getSortKey());
			map.put(mapKeyPrefix + "formatted", phoneInfo.getDialingLabel());
			map.put(mapKeyPrefix + "countrycode", phoneInfo.getDialingCode());
			// Prepends a plus to the dialing code, so a dialing code of 49 becomes "+49".
			map.put(mapKeyPrefix + "countrycodewithplus", "+" + phoneInfo.getDialingCode());
			map.put(mapKeyPrefix + "trailing", phoneInfo.getCountryName());
			map.put(mapKeyPrefix + "regioncode", phoneInfo.getLowerCaseCountryCode());
		}
	}
	
	public IdProfileDao(RequestContext context, DaoConfig session) {
		super(context, session);
	}

	@Override
	protected IdProfile createBo() {
		return new IdProfile();
	}
	
	/**
	 * History logging depends on the SecSignID found for the new profile; when none is found, or
	 * when the org has profile change history disabled, this behaves exactly like the base update.
	 */
	@Override
	public long update(BusinessObject oldBo, BusinessObject newBo, Connection connection) throws SecSignerException, SQLException, BoException, LengthLimitException {
		IdProfile newIdProfile = (IdProfile) newBo;
		SecSignID secSignID = findSecSignId(newIdProfile, connection);
		final boolean logToHistory;

		if (secSignID == null) {
			logToHistory = false;
		} else if(!UserConfigDao.isEnblPrflChngHstry(secSignID.getOrgId())) {
			logToHistory = false;
		} else {
			logToHistory = true;
		}

		List<IdProfile> oldUserProfileList = null;
		if(logToHistory) {
			Logger.logTrace("Changes to the IdProfile are logged to the db.");
			// Read before the base update runs, so the list reflects the rows as they were before
			// this change.
			oldUserProfileList = findByExample(newIdProfile, connection);
		}

		long updateCount = super.update(oldBo, newBo, connection);

		if(logToHistory) {
			// History is written only when exactly one row was updated; a count of 0 or of two or
			// more only logs a warning.
			if (updateCount == 1) {
				ProfileChangeManager profileChangeManager = new ProfileChangeManager(context, session);

				IdProfile oldUserProfile = oldUserProfileList.get(0);

				String oldMobilePhoneNr = ((IdProfile)oldBo).getMobilPhoneNr();
				String newMobilePhoneNr = oldUserProfile.getMobilPhoneNr();

				if(!Objects.equals(oldMobilePhoneNr, newMobilePhoneNr)) {
					// A change is recorded when the two numbers differ and either oldBo's number
					// is non-null or mobilPhoneNr is among oldBo's selected attributes; a null
					// number on oldBo therefore counts only when that attribute was selected.
					if(oldMobilePhoneNr != null || StringUtil.containsValue(oldBo.getSelectedAttributes(), "mobilPhoneNr", true)) {
						Logger.logTrace("Mobile Phone Number was changed. Will add entry to profile change history");
						profileChangeManager.addProfileChange(secSignID.getUserIdId(), Long.valueOf(1L), oldUserProfile.getMobilPhoneNr(), oldMobilePhoneNr, null, null, connection);
					}
				}

			} else {
				Logger.logWarning("There were " + updateCount + " IdProfiles updated. Won't log the changes to the db.");
			}
		}

		return updateCount;
	}
	
	/**
	 * Prefers a SecSignID already attached to the profile, as findBySecSignId attaches one, and
	 * otherwise looks it up by user id. With neither available it returns null, which turns
	 * history logging off in update.
	 */
	private final SecSignID findSecSignId(IdProfile profile, Connection connection) throws SQLException {
		final SecSignID secSignID;

		if (profile.getSecSignId() != null) {
			secSignID = profile.getSecSignId();
		} else {
			if(profile.getUserIdId() != null) {
				SecSignIdBL secSignIdBl = new SecSignIdBL(context, session);
				secSignID = secSignIdBl.getSecSignIdForUserIdId(profile.getUserIdId(), connection);
			} else {
				secSignID = null;
			}
		}
		return secSignID;
	}
	
	@Override
	public void insert(BusinessObject bo, Connection connection) throws SecSignerException, LengthLimitException, SQLException {
		saveBoFlagged(bo, connection, false);
	}
 	
	public IdProfile findBySecSignId(SecSignID secSignID, Connection connection) throws SecSignerException {
		Objects.requireNonNull(secSignID, "Cannot get idProfile for user. SecSignId is null.");
		IdProfile idProfile = findByUserIdId(secSignID.getUserIdId(), connection);
		if(idProfile != null) {
			// Attaching the given SecSignID lets a later update of this profile skip the lookup in
			// findSecSignId.
			idProfile.setSecSignId(secSignID);
		}
		return idProfile;
	}
	
	public IdProfile findByUserIdId(Long userIdId, Connection connection) throws SecSignerException {
		// A null id throws NullPointerException before the try block. Inside the block, any
		// failure, including the count check below, is rethrown as a SecSignerException with the
		// lookup message and the original exception as cause.
		Objects.requireNonNull(userIdId, "Cannot get idProfile for user. UserIdId is null.");
		try {
			IdProfile qbeIdProfile = new IdProfile();
			qbeIdProfile.setUserIdId(userIdId);
			List<IdProfile> userProfiles = findByExample(qbeIdProfile, connection);

			if (CollectionUtils.isEmpty(userProfiles)) {
				return null;
			}
			// Two or more profiles for one user are treated as an error rather than resolved by
			// picking one.
			if (userProfiles.size() != 1) {
				throw new SecSignerException("There are " + userProfiles.size() + " ID profiles instead of 1 for the userIdId " + userIdId + " in the database.");
			}
			return userProfiles.get(0);
		}catch(Exception e){
			throw new SecSignerException("Could not look up the ID profile of the userIdId "+userIdId+" from the database.", e);
		}
	}

	/**
	 * Get the contact info of a user
	 * @param userIdId user id identifier
	 * @param connection the sql connection to use
	 * @throws SecSignerException if the id profile of the user cannot be looked up
	 *
	 * @return contact info of a user, or null if the user has no id profile
	 */
	public DistinguishedName toContactData(long userIdId, Connection connection) throws SecSignerException {
		// The primitive id is boxed for findByUserIdId, so the null check there never fires on
		// this path.
		IdProfile profile = findByUserIdId(userIdId, connection);
		if (profile == null) {
			return null;
		}


		// The full name joins the non-null parts with single spaces. First, middle and last all
		// set give three words; with a null middle name it is first and last; if only one of first
		// and last is set, that one is used alone. The middle name is used only when first and
		// last are both set.
		String fullName = null;
		String firstName = profile.getFirstName();
		String middleName = profile.getMiddleName();
		String lastName = profile.getLastName();

		if (firstName != null && middleName != null && lastName != null) {
			fullName = firstName + " " + middleName + " " +lastName;
		}
		else if (firstName != null && lastName != null) {
			fullName = firstName + " " + lastName;
		}
		else if(lastName != null) {
			fullName = lastName;
		}
		else if (firstName != null) {
			fullName = firstName;
		}


		// The street is address1 alone when address2 is null or empty, and "address1, address2"
		// otherwise; with address1 null no street is set, even if address2 has a value.
		String address = null;
		if (profile.getAddress1() != null && profile.getAddress2() != null) {
			if (!profile.getAddress2().isEmpty()) {
				address = profile.getAddress1() + ", " + profile.getAddress2();
			}
			else {
				address = profile.getAddress1();
			}
		}
		else if (profile.getAddress1() != null) {
			address = profile.getAddress1();
		}


		// Each DN attribute is set only when its source value is non-null; the rest keep whatever
		// a new DistinguishedName holds.
		DistinguishedName dn = new DistinguishedName();
		if (fullName != null) {
			dn.setCommonName(fullName);
		}
		if (profile.getCountry() != null) {
			dn.setCountry(profile.getCountry());
		}
		if (profile.getEmailAddress() != null) {
			dn.setUserId(profile.getEmailAddress());
		}
		if (profile.getCity() != null) {
			dn.setLocality(profile.getCity());
		}
		if (profile.getZipCode() != null) {
			dn.setEmailAddress(profile.getZipCode());
		}
		if (profile.getCompanyName() != null) {
			dn.setOrganization(profile.getCompanyName());
		}
		if (profile.getState() != null) {
			dn.setState(profile.getState());
		}
		if (profile.getTitle() != null) {
			dn.setInitials(profile.getTitle());
		}
		if (address != null) {
			dn.setStreet(address);
		}
		if (profile.getFirstName() != null) {
			dn.setTitle(profile.getFirstName());
		}
		if (profile.getLastName() != null) {
			dn.setSerialNumber(profile.getLastName());
		}

		return dn;
	}
}
