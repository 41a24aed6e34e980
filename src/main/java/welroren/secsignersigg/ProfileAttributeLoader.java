/*
 * Serves a GET-only REST resource that either lists the names of profile fields or returns one
 * user's profile values. Without path parameters doGet calls loadAttributes, which collects
 * IdProfile default attribute names minus excluded ones, then the descriptions of extra
 * person-data types in PersonDataTypeComparator order. With a user id, loadExternalProfile checks
 * permissions and branches on the optional second path segment: extra person data, a diff between
 * CAS and the stored profile, a CAS profile, or a profile loaded by the base class. loadCasProfile
 * gets an OAuth token, calls the person and address endpoints, and fills both the caller's map and
 * a new IdProfile. The two static tables are filled once in the static initializer.
 */
package welroren.secsignersigg;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.PersonDataType;

/**
 * Loads the names of the profile attributes, or the (external) profile data of a user.
 */
public class ProfileAttributeLoader extends RestRequest {

	/**
	 * Holds lower-case names only, because loadAttributes lower-cases each attribute name before
	 * the lookup; a mixed-case entry would never match.
	 */
	private static HashSet<String> excludedAttributeNames = new HashSet<String>();
	
	/**
	 * Returned by getInfoParamNames; loadExternalProfile tests "cas", "ldap" and "secsignid"
	 * through hasInfoParam as an alternative to the path segment.
	 */
	private static final String[] profileSourceNames;

	static {
		// Each entry is lower-cased as it is added so it matches the lower-cased comparison value
		// in loadAttributes.
		excludedAttributeNames.add("userIdId".toLowerCase());
		excludedAttributeNames.add("nobilityTitle".toLowerCase());
		excludedAttributeNames.add("signatureImage".toLowerCase());
		excludedAttributeNames.add("annotation".toLowerCase());
		excludedAttributeNames.add("bbsExportDate1".toLowerCase());
		excludedAttributeNames.add("bbsExportDate2".toLowerCase());
		profileSourceNames = new String[] { "profile", "cas", "ldap", "secsignid" };
	}

	@Override
	protected String[] getInfoParamNames() {
		return profileSourceNames;
	}

	@Override
	protected Set<Integer> allowedMethods() {
		// Only GET is allowed, so doPost and doDelete simply reject the request.
		return getOnlyMethods;
	}

	@Override
	protected void doPost(RequestContext requestContext, Connection conn) throws SecResultException {
		throw methodNotAllowed();
	}

	@Override
	protected void doDelete(RequestContext requestContext, Connection conn) throws SecResultException {
		throw methodNotAllowed();
	}

	@Override
	protected void doGet(RequestContext requestContext, Connection conn) throws SQLException, SecSignerException, SecResultException {
		
		// Path segment 1 is optional; when only the user id is given the source is null, every
		// equalsIgnoreCase test in loadExternalProfile is then false, and the choice falls to the
		// info parameters.
		if (hasUrlParams()) {
			// Der Parameter 0 ist die Benutzer-ID für die das Profil geladen wird.
			// Der optionale Parameter 1 ist die Quelle des Profils (z.B. LDAP).
			
			String userId = getPathParam(0);
			String s;
			if (getPathParamCount() > 1) {
				s = getPathParam(1);
			} else {
				s = null;
			}
			
			try {
				// A ConfigException is turned into a 500 response that names the requested user.
				result = loadExternalProfile(userId, s, requestContext, conn);
			} catch (ConfigException e) {
				throw new SecResultException("Cannot load the profile of '" + userId + "': " + e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
			
		} else {
			// Lade die Namen der Profilfelder.
			result = this.loadAttributes(requestContext, conn);
		}
	}

	/**
	 * Lade die Namen der Profilfelder und der Zusatzfelder.
	 */
	private final Map<String, Object> loadAttributes(RequestContext requestContext, Connection conn) throws SecResultException, SQLException {
		
		// The permission check runs before any data is read, so a refused caller gets 403 with no
		// database access.
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.UserProfile.getProfileAttributes", requestContext, conn)) {
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to " + "get profile attributes.", HttpURLConnection.HTTP_FORBIDDEN);
		}
		
		// Insertion order is kept: IdProfile names first in defAttributes order, then extra fields
		// in comparator order; key and value are the same string.
		Map<String, Object> result = new LinkedHashMap<>();
		
		// Lade Profilfelder aus der Klasse IdProfile im Package User.
		final IdProfile identityProfile = new IdProfile();
		
		final String[] defaultAttributes = identityProfile.defAttributes();
		for (String name : defaultAttributes) {
			String nameCmp = name.toLowerCase();
			
			// Example: a name "emailPublic" lower-cases to "emailpublic", ends with "public" and
			// is skipped; "firstName" passes and becomes key "IdProfile.firstName".
			if (nameCmp.endsWith("public") || nameCmp.endsWith("verifd")
					|| excludedAttributeNames.contains(nameCmp)) {
				continue;
			}
			
			String key = "IdProfile." + name;
			result.put(key, key);
		}
		
		
		// Zusätzlich die (externen Profil)-Zusatzfelder
		PersonDataTypeDao pdtd = new PersonDataTypeDao(requestContext, getIdentityProvider());
		// The result is copied into a new ArrayList, which is then sorted in place.
		List<PersonDataType> pdTypes = new ArrayList<>(pdtd.findByExample(new PersonDataType(), conn));
		if (!pdTypes.isEmpty()) {
			pdTypes.sort(new PersonDataTypeComparator());
			for (PersonDataType pdType : pdTypes) {
				// Types with id below 11 are skipped here exactly as in loadExternalProfile, so
				// both methods produce the same ExtPersonData key set.
				if (pdType.getId().intValue() < 11) {
					continue;
				}
				// Two types with the same description produce one key, since put overwrites.
				String key = "ExtPersonData." + pdType.getDescription();
				result.put(key, key);
			}
		}
		
		
		return result;
	}
	
	/**
	 * Lade die (externen) Profildaten von einem Benutzer und gib einer Liste der Feldnamen- Wert-Paar zurück.
	 * Im Unterschied zu {@link #loadAttributes(RequestContext, Connection)} gibt diese Methode die Feldwerte zurück.
	 */
	private final Map<String, Object> loadExternalProfile(String personId, String profileSource, RequestContext requestContext, Connection conn) throws SecResultException, SQLException, SecSignerException, ConfigException {
		
		// Reading one's own profile needs no permission (case-insensitive match); for another user
		// either of the two permissions is enough.
		if (!personId.equalsIgnoreCase(permissionChecker.getUserName())) {
			if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetails", requestContext, conn) 
					&& !permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile", requestContext, conn)) {
				throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to " + "get (external) profile of a user.", HttpURLConnection.HTTP_FORBIDDEN);
			}
		}
		
		Map<String, Object> result = new LinkedHashMap<>();
		
		// A null source fails this test, since equalsIgnoreCase(null) returns false.
		if ("ExtPersonData".equalsIgnoreCase(profileSource)) {
			// Resolves the id step by step: SecSign ID record, then user record, then person
			// record, whose id keys the extra data.
			Person person = getPerson(getUserId(getSecSignId(personId, requestContext, conn).getUserIdId(), requestContext, conn).getPersonId(), requestContext, conn);
			List<ExtPersonData> extDataList = new ExtPersonDataDao(requestContext, getIdentityProvider()).findByPersonId(person.getId(), conn);
			Map<String, Object> extPersonDataMap = new HashMap<>();
			if (extDataList != null) {
				// The toMap field list is the ExtPersonData default attributes without ContentName
				// and PersonDataTypeName.
				String[] strings = ArrayUtils.without(new ExtPersonData().defAttributes(), new String[] {"ContentName", "PersonDataTypeName"} );
				for (ExtPersonData epd : extDataList) {
					// Entries with null or empty content are left out, so their type later appears
					// with a null value.
					if (!StringUtil.isNullOrEmpty(epd.getContent())) {
						// Keyed by type name; if a type name occurs twice the later entry wins.
						extPersonDataMap.put(epd.getPersonDataTypeName(), toMap(epd, strings, false, true));
					}
				}
			}
			PersonDataTypeDao pdtd = new PersonDataTypeDao(requestContext, getIdentityProvider());
			List<PersonDataType> pdTypes = new ArrayList<>(pdtd.findByExample(new PersonDataType(), conn));
			pdTypes.sort(new PersonDataTypeComparator());
			
			for (PersonDataType pdType : pdTypes) {
				if (pdType.getId().intValue() < 11) {
					continue;
				}
				// Every type with id 11 or above gets a key; the value is null when no non-empty
				// entry has a type name equal to the description.
				result.put("ExtPersonData." + pdType.getDescription(), extPersonDataMap.get(pdType.getDescription()));
			}
			
			return result;
		} else if ("CheckCASChanges".equalsIgnoreCase(profileSource)){
			
			// CheckCASChanges returns only the fields where CAS differs from the stored profile,
			// so an empty map means no differences.
			SecSignIdBL bl = new SecSignIdBL(requestContext, getIdentityProvider());
			
			String externalPersonId = null;
			try {
				// The CAS person id is the content of the extra person data of type 14 in the
				// session organisation; a missing entry leaves it null and loadCasProfile then
				// answers 400.
				ExtPersonData epd = bl.getExtPersonDataForSecSignId(personId, getSessionOrgId(), 14L, conn);
				externalPersonId = epd!=null ? epd.getContent() : null;
			} catch (BoException | SQLException e) {
				Logger.logException(e);
				// Lookup failures are logged and reported as 500 before any CAS call is made.
				throw new SecResultException("Cannot load the external person id of SecSign ID '" + personId + "' to load profile data from CAS.", HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
			
			// Profildaten aus TSS/SecSign ID laden
			IdProfile secSignIdProfile = getIdProfile(personId, false, requestContext, conn);
			
			Map<String, Object> casMap = new LinkedHashMap<>();
			
			// Profildaten aus dem CAS laden
			IdProfile casProfile = loadCasProfile(externalPersonId, casMap, requestContext, conn);
			
			// Nur bei Änderungen zu CAS in der Ergebnis hinzufügen:
			if (!Objects.equals(casProfile.getSalutation(), secSignIdProfile.getSalutation())) {
				// Objects.equals counts two nulls as equal; a value cleared in CAS but set locally
				// is returned as a null entry. Example: both cities "Berlin" gives no "city" key.
				result.put("salutation", casProfile.getSalutation());
			}
			if (!Objects.equals(casProfile.getTitle(), secSignIdProfile.getTitle())) {
				result.put("title", casProfile.getTitle());
			}
			if (!Objects.equals(casProfile.getFirstName(), secSignIdProfile.getFirstName())) {
				result.put("firstname", casProfile.getFirstName());
			}
			if (!Objects.equals(casProfile.getLastName(), secSignIdProfile.getLastName())) {
				result.put("lastname", casProfile.getLastName());
			}
			if (!Objects.equals(casProfile.getAddress1(), secSignIdProfile.getAddress1())) {
				result.put("address1", casProfile.getAddress1());
			}
			if (!Objects.equals(casProfile.getAddress2(), secSignIdProfile.getAddress2())) {
				result.put("address2", casProfile.getAddress2());
			}
			if (!Objects.equals(casProfile.getZipCode(), secSignIdProfile.getZipCode())) {
				// The response keys are fixed names such as "zip" rather than getter names;
				// callers read these keys.
				result.put("zip", casProfile.getZipCode());
			}
			if (!Objects.equals(casProfile.getCity(), secSignIdProfile.getCity())) {
				result.put("city", casProfile.getCity());
			}
			if (!Objects.equals(casProfile.getCountry(), secSignIdProfile.getCountry())) {
				result.put("country", casProfile.getCountry());
			}
			
			return result;
		}
		
		// Each flag is set by the path segment or by an info parameter, so more than one can be
		// true.
		boolean getCas = "CAS".equalsIgnoreCase(profileSource) || hasInfoParam("cas");
		boolean getLdap = "LDAP".equalsIgnoreCase(profileSource) || hasInfoParam("ldap");
		boolean getSecSignId = "SecSignId".equalsIgnoreCase(profileSource) || hasInfoParam("secsignid");
		
		IdProfile externalProfile;
		
		ServerConfig appSettings = requestContext.getSettings();
		
		// CAS takes precedence over the other sources; a missing CAS URL aborts with 500 before
		// any network call.
		if (getCas && appSettings.getExtUserDirDataImportCasUrl() == null) {
			throw new SecResultException("Cannot get profile from CAS system because no CAS import url was specified in properties." , HttpURLConnection.HTTP_INTERNAL_ERROR);
		} else if (getCas) {
			// externe Profildaten aus dem CAS laden
			externalProfile = loadCasProfile(personId, result, requestContext, conn);
			// Raw CAS fields are written to the top level of result by loadCasProfile, and the
			// mapped profile is nested under "profile".
			result.put("profile", IdProfileDao.toMap(externalProfile));
		} else {
			// TSS/SecSignID oder LDAP
			externalProfile = super.getIdProfile(personId, getLdap && getSecSignId, requestContext, conn);
			// The base class loads the profile, with its flag true only when both ldap and
			// secsignid were requested; a null profile leaves the result empty.
			if (externalProfile != null) {
				result.putAll(IdProfileDao.toMap(externalProfile));
			}
		}


		return result;
	}

	/**
	 * Lade Profildaten von einer bestimmten Person aus dem CAS-System.
	 * 
	 * @param casPersonId		CAS-Personen Id
	 * @param result			erhält die aus dem CAS gelesenen Felder
	 */
	private static IdProfile loadCasProfile(String casPersonId, Map<String, Object> result, RequestContext requestContext, Connection conn) throws SecSignerException, SecResultException {

		Logger.logTrace("Getting profile from CAS for person ID " + casPersonId);
		
		// A null or empty id gives 400 before any token or REST request.
		if (StringUtil.isNullOrEmpty(casPersonId)) {
			throw new SecResultException("Cannot get CAS profile data. Person ID is null.", HttpURLConnection.HTTP_BAD_REQUEST);
		}
		
		JsonObject jo;
		JsonObject addressJo;

		ServerConfig appSettings = requestContext.getSettings();
		
		String externalAccessUsername = appSettings.getExtUserDirDataImportCasUser();
		String externalAccessPassword = appSettings.getExtUserDirDataImportCasPassword();
		String externalAccessClient = appSettings.getExtUserDirDataImportCasClientId();

		// A missing token endpoint setting fails with an internal error before any request is
		// sent.
		if (StringUtil.isNullOrEmpty(appSettings.getExtUserDirOauthTokenEndpointUrl())) {
			throw internalError("Mobile Ext OAuth token URL is null or empty.");
		}

		String encodedPersonId;
		try {
			// The id is URL-encoded because it is placed both in the path and in the query string;
			// UTF-8 support is guaranteed by Java.
			encodedPersonId = URLEncoder.encode(casPersonId, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw internalError("UTF-8 encoding is not supported.");
		}

		OAuthClient oAuthClient = new OAuthClient(requestContext);
		// One token is used for both calls: the person first, then the addresses.
		String token = oAuthClient.requestPasswordToken(externalAccessUsername, externalAccessPassword, null,
				externalAccessClient);
		jo = oAuthClient.callRestEndpoint(appSettings.getExtUserDirDataImportCasUrl() + "/api/public/v2/persons/" + encodedPersonId, null,
				token, null);
		addressJo = oAuthClient.callRestEndpoint(appSettings.getExtUserDirDataImportCasUrl() + "/api/public/v2/addresses" + "?personId=" + encodedPersonId, null, token, null);

		JsonObject jaddress = null;
		// Index of the last 1090-typed address seen before any type 1 entry. Example: types [1090,
		// 5, 1090] give index 2; types [1090, 1] stop at the type 1 entry.
		int address2 = -1;
		try {
			if (addressJo != null) {
				JsonArray jaddresses = addressJo.getArray("array");
				// A single address is used whatever its type; an empty array runs the loop zero
				// times and ends in the warning below.
				if (jaddresses.size() != 1) {
					Logger.logTrace("Found " + jaddresses.size() + " addresses for person id " + casPersonId);
					// Bevorzugt Adresstyp 1, sonst Adresstyp 1090
					for (int i = 0; i < jaddresses.size(); i++) {
						JsonObject jobject = jaddresses.getObject(i);
						if (jobject.getString("addressTypeId").equals("1")) {
							Logger.logTrace("Found one address with addressTypeId==1 for person id " + casPersonId);
							jaddress = jaddresses.getObject(i);
							break;
						} else if (jobject.getString("addressTypeId").equals("1090")) {
							address2 = i;
						}
					}

					if (jaddress == null) {
						if (address2 != -1) {
							Logger.logTrace("Found one address with addressTypeId==1090 for person id " + casPersonId);
							jaddress = jaddresses.getObject(address2);
						} else {
							Logger.logWarning("Could not find address with addressTypeId == 1 or addressTypeId == 1090. Addresses: "
											+ jaddresses);
						}
					}
				} else {
					Logger.logTrace("Found one address for person id " + casPersonId);
					jaddress = jaddresses.getObject(0);
				}
			}
		} catch (Exception e) {
			// Any exception while reading the addresses is logged only, leaving jaddress possibly
			// null; the profile is still built from the person data.
			Logger.logException(e);
			Logger.logWarning("Could not parse the JSON Address CAS result. It should by an array with at least one element. But it is actually: "
							+ addressJo);
		}

		IdProfile ip = new IdProfile();

		if (null != jo) {

			// The setters below use positions in this array, so reordering it would assign values
			// to the wrong profile fields.
			String[] fields = new String[] { "clientId", "id",
					"formOfAddress", 
					"firstName", "surname",
					"language", "academicDegree", "furtherFirstNames",
					"dateOfBirth", "placeOfBirth" };

			for (String field : fields) {
				// Only non-null values are copied, so a missing field has no key in result rather
				// than a null value.
				if (null != jo.getString(field))
					result.put(field, jo.getString(field));
				else
					Logger.logWarning(field + " is missing in persons CAS result.");
			}

			ip.setSalutation(jo.getString(fields[2]));
			ip.setFirstName(jo.getString(fields[3]));
			ip.setLastName(jo.getString(fields[4]));
			// The language is converted to an ISO code and an empty result becomes null.
			ip.setLanguage(StringUtil.trimToNull(LanguageDao.toIsoCode(jo.getString(fields[5]))));
			ip.setTitle(jo.getString(fields[6]));
			ip.setMiddleName(jo.getString(fields[7]));
			try {
				// An unparseable birth date is logged and stored as null instead of failing the
				// request.
				ip.setBirthDate(DateUtils.parseDate(jo.getString(fields[8])));
			} catch (ParseException e1) {
				Logger.logException(e1);
				ip.setBirthDate(null);
			}
			ip.setBirthPlace(jo.getString(fields[9]));

			try {
				String jemail = null;
				// Only the first email of the array is used.
				JsonArray jemailArr = jo.getArray("emails");
				if (jemailArr != null && jemailArr.size() > 0) {
					jemail = jemailArr.getObject(0).getString("emailAddress");
				}
				if (jemail != null) {
					result.put("emails", jemail);
					ip.setEmailAddress(jemail);
				} else {
					Logger.logWarning("emailAddress is missing in persons CAS result.");
				}
			} catch (Exception e1) {
				Logger.logException(e1);
				Logger.logWarning("emailAddress is missing in persons CAS result.");
			}
		} else {
			Logger.logWarning("Could not parse the JSON Person CAS result because it it null");
		}

		if (null != jaddress) {

			// The same position rule applies: street goes to address1, house number to address2,
			// postal code to zip code.
			String[] addresses = new String[] { "addition1", "addition2",
					"street", "houseNumber", "postalCode",
					"city", "country" };

			for (String f : addresses) {
				if (null != jaddress.getString(f))
					result.put(f, jaddress.getString(f));
				else
					Logger.logWarning(f + " is missing in address CAS result.");
			}

			ip.setAttrAddition1(jaddress.getString(addresses[0]));
			ip.setAttrAddition2(jaddress.getString(addresses[1]));
			ip.setAddress1(jaddress.getString(addresses[2]));
			ip.setAddress2(jaddress.getString(addresses[3]));
			ip.setZipCode(jaddress.getString(addresses[4]));
			ip.setCity(jaddress.getString(addresses[5]));
			ip.setCountry(jaddress.getString(addresses[6]));

		}
		Logger.logTrace("Result from CAS: " + result);

		// The profile is always returned, with null fields for anything CAS did not deliver.
		return ip;

	}

	@Override
	public StringBuilder createHtml() {
		// This resource produces no HTML.
		return null;
	}
	
	/**
	 * Sorts the person-data types for both listing methods.
	 */
	private class PersonDataTypeComparator implements Comparator<PersonDataType> {
		
		@Override
		public int compare(PersonDataType o1, PersonDataType o2) {
			// from id 17 on, sort by description
			if (o1.getId().intValue() >= 17 && o2.getId().intValue() >= 17) {
				// Only when both ids are 17 or above are descriptions compared lower-cased, a null
				// description counting as "null"; otherwise ids decide. Example: ids 12 and 20 put
				// 12 first; 18 "Zeta" and 25 "alpha" put 25 first.
				return String.valueOf(o1.getDescription()).toLowerCase().compareTo(String.valueOf(o2.getDescription()).toLowerCase());
			} else {
				return o1.getId().compareTo(o2.getId());
			}
		}
	}

}
