/*
 * Imports users into the SecSign ID server, either from an uploaded CSV file or from an LDAP or
 * Active Directory server, and also reports the login sign-up language on GET. POST dispatches on
 * its single path segment. Without a "mapping" parameter, the import branches only return a
 * preview: the source field names, the suggested database mappings, and the fields that can be
 * chosen. With a mapping, every source record is turned into a map from field name to string
 * values and passed to populateAndImport. That method validates user names, maps each field to an
 * IdProfile setter or to extended person data, and saves each user. It then optionally emails the
 * imported users, and it updates the progress fields and checks the canceled flag along the way.
 */
package welroren.secsignersigg;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.SignUpConf;

/**
 * REST service for importing new SecSign ID users
 */
public class UserImportHandler extends RestRequest {

	/**
	 * Loads the login sign-up configuration for the session's organisation (or the default one)
	 * and returns only its language code.
	 */
	@Override
	protected void doGet(RequestContext reqCtx, Connection conn) throws SQLException, SecSignerException {
		SignUpConfManager signUpConfManager = new SignUpConfManager(reqCtx, getIdentityProvider());
		SignUpConf defSignUpConf = signUpConfManager.getLoginSignUpConf(getOrgIdOrDefault(), conn);
		result.put("language", defSignUpConf.getLanguageCode());

		return;
	}

	@Override
	protected void doPost(RequestContext reqCtx, Connection conn) throws SQLException, SecSignerException, SecResultException {
		// Only requests with exactly one path segment are dispatched, and the segment is compared
		// case-insensitively; with any other count the method returns without touching the result.
		if (getPathParamCount() == 1) {
			if ("invitationMapping".equalsIgnoreCase(this.getUrlParam(0))) {
				HttpRequest request = this.getHttpRequest();

				// Without a csv_file part, invitationMapping does nothing and the result stays as
				// it was.
				if (request.hasParameter("csv_file")) {
					DocumentContent doc = request.getFile("csv_file");

					try {
						CsvTable csvData = CsvParser.parse(doc.getContent());
						// The preview replaces the whole result, and the per-column values are
						// added only when the file has at least one data row.
						this.result = buildCsvPreview(csvData);
						if (csvData.getRowCount() > 0) {
							Map<String,Object> fieldToValues = csvData.toColumnMap();
							this.result.put("fieldToValues", fieldToValues);
						}
					} catch (Exception e) {
						String msg = "Cannot parse posted CSV formatted data : " + e.getMessage();
	                    Logger.logExceptionWithMessage(e, msg);
						throw new SecResultException(msg, 400);
					}
				}
			} else if ("CSVImport".equalsIgnoreCase(this.getUrlParam(0))) {
				importCsvFile(reqCtx, conn);
			} else if ("LDAPImport".equalsIgnoreCase(this.getUrlParam(0))) {
				importLdapUsers(reqCtx, conn);
			} else throw unknownParameter();
		}

		return;
	}

	/**
	 * Turns source field names into database field names, keeping order and length, and returns an
	 * empty list for null input. With onlyExisting set, each name is lowercased and looked up in
	 * PARAM_ALIASES; a known alias maps to its target, and any other name is prefixed with
	 * "ExtPersonData." in its original case. So a header "Notes" without an alias becomes
	 * "ExtPersonData.Notes". Without onlyExisting, every name just gets the prefix.
	 */
	protected static List<String> mapFieldNames(List<String> fieldNames, boolean onlyExisting) {
		List<String> resultList = new ArrayList<>();
		if (fieldNames == null) return resultList;

		if (onlyExisting) {
			for (String name : fieldNames) {
				String mapped = name.toLowerCase();

				if (PARAM_ALIASES.containsKey(mapped)) {
					resultList.add(PARAM_ALIASES.get(mapped));
				} else {
					resultList.add("ExtPersonData." + name);
				}
			}
		} else {
			for (String name : fieldNames) {
				resultList.add("ExtPersonData." + name);
			}
		}
		return resultList;
	}

	private final void importCsvFile(RequestContext reqCtx, Connection conn) throws SecResultException {
		// The permission check runs before the file is read, so a user without the import right
		// gets 403 even for a preview.
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Enrollment.importUserFromCSVFile", reqCtx, conn))
      throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to import users from a csv file.", 403);

		HttpRequest request = this.getHttpRequest();
		try {
			DocumentContent docContent = request.getFile("csv_file");
			CsvTable csvData = CsvParser.parse(docContent.getContent());

			// The first call, without a mapping, only returns the preview so the client can choose
			// mappings; a second call with a mapping performs the import, and the uploaded file
			// name serves as the import source.
			if (!this.hasParameter("mapping")) {
				this.result = buildCsvPreview(csvData);
				return;
			}

			String name = docContent.getName();
			populateAndImport(csvData.toMaps(), name, false, reqCtx, conn);
		} catch (SecResultException e) {
			throw e;
		} catch (Exception e) {
			String msg = "Cannot parse posted CSV formatted data : " + e.getMessage();
			Logger.logExceptionWithMessage(e, msg);
			throw new SecResultException(msg, 400);
		}
	}

	/**
	 * Builds the preview map shared by the CSV paths. dbfields lists INFO_PARAM_NAMES first, then
	 * the suggested mappings, then the plain "ExtPersonData." names. Because the LinkedHashSet
	 * keeps the first insertion, a column with no alias appears only once: both mapFieldNames
	 * calls produce the same name for it.
	 */
	protected static Map<String,Object> buildCsvPreview(CsvTable csvData) {
		Map<String,Object> resultMap = new HashMap<>();

		resultMap.put("numberOfFields", csvData.getColumnCount());
		resultMap.put("numberOfUsers", csvData.getRowCount());

		List<String> fieldNames = Arrays.asList(csvData.getHeaderNames());
		List<String> mappedEP = mapFieldNames(fieldNames, true);

		resultMap.put("fieldnames", fieldNames);
		resultMap.put("mappings", mappedEP);

		Set<String> dbFields = new LinkedHashSet<>(INFO_PARAM_NAMES);
		dbFields.addAll(mappedEP);
		dbFields.addAll(mapFieldNames(fieldNames, false));
		resultMap.put("dbfields", dbFields);

		return resultMap;
	}

	private final void importLdapUsers(RequestContext reqCtx, Connection conn) throws SQLException, SecSignerException, SecResultException {

		// Like the CSV import, a missing permission yields 403 before any connection to the
		// directory is made.
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Enrollment.importUserFromLDAPDirectory", reqCtx, conn))
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to import users from a ldap or active directory.", 403);


		ExtLdapDirService ldapDirService;
		LdapConnector lconn;

		String ldapDirIdorUrl = this.getParamValue("ldapdir");

		ldapDirService = new ExtLdapDirService(reqCtx, getIdentityProvider());
		// Without a stored directory id, the connector is built from the URL, base DNs, user name
		// pattern and admin credentials given in the request; with an id, the stored directory
		// configuration of the session organisation is used.
		if (StringUtil.isNullOrEmpty(ldapDirIdorUrl)) {

			String url = this.getParamValue("ldapurl");
			String ldapUserNamePattern = this.getParamValue("ldapusernamepatter");

			String userBaseDN = this.getParamValue("usersbasedn");
			String groupBaseDN = this.getParamValue("usergroupbasedn");

			String username = this.getParamValue("adminaccount");
			String passwort = this.getParamValue("adminpwd");

			// A stored directory with the same URL, if the service finds one, is passed to the
			// connector together with the ad hoc settings.
			ExtLdapDir dir = ldapDirService.getDirectoryByUrl(url,conn);

			lconn = new LdapConnector(
					getSessionOrgId(),
					url,
					username, passwort,
					userBaseDN, groupBaseDN,
					ldapUserNamePattern, false,
					dir);

		} else {
			lconn = ldapDirService.getConnector(Long.valueOf(ldapDirIdorUrl), getSessionOrgId(), conn);
		}

		try {

			// The preview branch counts users and attributes and lists group and OU names, so the
			// client can choose what to import and how to map the attributes.
			if (!this.hasParameter("mapping")) {

				Map<String, Object> resultMap = new HashMap<>();

				List<String> attributeNames = lconn.querySchemaAttributes(true);
				int numOfAttributes = attributeNames.size();
				boolean onlyActiveUsers = true;
				// Both counts pass true as the first argument; they differ only in the second,
				// which separates numberOfUsers from numberOfActiveUsers.
				long numOfUsers = lconn.countUsers(onlyActiveUsers, false);
				long numOfActiveUsers = lconn.countUsers(onlyActiveUsers, true);

				resultMap.put("groupnames", lconn.listGroupNamesFiltered( true ));
				resultMap.put("ounames", lconn.listGroupNames());
				resultMap.put("numberOfFields", numOfAttributes);
				resultMap.put("numberOfUsers", numOfUsers);
				resultMap.put("numberOfActiveUsers", numOfActiveUsers);

				List<String> mappedEP = mapFieldNames(attributeNames, true);
				resultMap.put("fieldnames", attributeNames);
				resultMap.put("mappings", mappedEP);

				Set<String> dbFields = new LinkedHashSet<>(INFO_PARAM_NAMES);
				dbFields.addAll(mappedEP);
				dbFields.addAll(mapFieldNames(attributeNames, false));
				resultMap.put("dbfields", dbFields);

				this.result = resultMap;
			} else {

				boolean onlyActiveUsers = Boolean.parseBoolean(this.getParamValue("active-users-only"));
				boolean importActiveStatus = Boolean.parseBoolean( this.getParamValue("import-user-status") );
				boolean allUsers = Boolean.parseBoolean(this.getParamValue("all-users"));
				boolean selectOrganizationalUnit = Boolean.parseBoolean(this.getParamValue("select-organizationalunit"));
				boolean selectUserGroup = Boolean.parseBoolean(this.getParamValue("select-usergroup"));

				List<String> ous = this.getParamStrings("ou");
				List<String> groups = this.getParamStrings("groups");


				// now do the import
				List<Map<String, List<byte[]>>> entries;
				// OUs take precedence over groups: if the OU flag is set or any OU is given,
				// groups are ignored. If a flag is set but its list is empty, entries stays empty
				// and the check below fails.
				if (selectOrganizationalUnit || !ous.isEmpty()) {

						entries = new ArrayList<>();
						for(String ou : ous){
							entries.addAll(lconn.queryUsersInOrganizationalUnit(ou));
						}

				} else if (selectUserGroup || !groups.isEmpty()) {

						entries = new ArrayList<>();
						for(String g : groups){
							entries.addAll(lconn.queryUsersInUserGroup(g));
						}
				} else {
						entries = lconn.queryAllUsers();
				}

				// This 500 is thrown inside the try, so the catch at the end reports it to the
				// client as a 400 with the "Cannot import user from ldap" prefix.
				if (entries == null || entries.isEmpty()) throw new SecResultException("Did not get any user from LDAP", 500);

				// Converts the raw attribute bytes to UTF-8 strings so that LDAP entries have the
				// same shape as CSV rows. Attributes with a null value list are dropped, a single
				// value becomes a one-element array, and multiple values keep their order.
				List<Map<String, String[]>> entryStrings = new ArrayList<>(entries.size());
				for (Map<String, List<byte[]>> entry : entries) {
					Map<String, String[]> entryString = new HashMap<>();
					for (Map.Entry<String, List<byte[]>> e : entry.entrySet()) {
						String key = e.getKey();
						List<byte[]> values = e.getValue();
						if (values == null) {
							continue;
						} else if (values.size() == 1) {
							entryString.put(key, new String[] {new String(values.get(0), StandardCharsets.UTF_8)});
						} else {
							ArrayList<String> strValues = new ArrayList<>(values.size());
							for (byte[] value : values) {
								strValues.add(new String(value, StandardCharsets.UTF_8));
							}
							entryString.put(key, strValues.toArray(new String[0]));
						}
					}
					entryStrings.add(entryString);
				}

				// The server URL is recorded as the import source, and isUsingLdap keeps the user
				// name pattern in its original case.
				populateAndImport(entryStrings, lconn.getServerUrl(), true, reqCtx, conn);
			}
		} catch (Exception e) {
            String msg = "Cannot import user from ldap: " + e.getMessage();
            Logger.logExceptionWithMessage(e, msg);
			throw new SecResultException(msg, 400);
		}
	}

	/**
	 * Validates the given records, maps their fields to database field names and stores each of them as a SecSign ID
	 * with an IdProfile on the SecSign ID server.
	 * @param records the records to import, each a map of source field name to its values
	 * @param importedFrom A string (e.g. a file name or server URL) describing the source from which the users are being imported
	 * @param isUsingLdap True if this is imported from an ldap server. If not it will be assumed that the data is from a CSV file
	 */
	private final void populateAndImport(List<Map<String, String[]>> records, String importedFrom, boolean isUsingLdap, RequestContext reqCtx, Connection conn) throws SecResultException, AuthSessionException {

		// mappings goes from a database field name, such as "IdProfile.emailAddress", to the name
		// of the source column or attribute that supplies it.
		Map<String, String> mappings = MapHelper.getStringMap(this.getParams(), "mapping");

		// The source field mapped to the secsignid alias is wrapped in percent signs, giving a
		// placeholder pattern (for example "login" becomes "%login%") that is filled from each
		// record below.
		Object userKeyMapping = mappings.get(PARAM_ALIASES.get("secsignid"));
		String userKeyMap = userKeyMapping != null ? String.valueOf(userKeyMapping) : null;
		if (userKeyMap == null || userKeyMap.isEmpty()) {
			userKeyMap = null;
		} else {
			userKeyMap = "%" + userKeyMap + "%";
		}

		String username = this.getParamValue("username");
		// An explicit username parameter always replaces the mapped pattern, and it is the only
		// source when no user name mapping was given.
		if (userKeyMap == null || username != null) {
			userKeyMap = username;
		}

		if (userKeyMap == null) {
			String msg = "Cannot import users from CSV file because no field was specified to be used for the user name";
			throw new SecResultException(msg, 400);
		}

		// For CSV the pattern is lowercased; LDAP patterns keep their case.
		if (!isUsingLdap) userKeyMap = userKeyMap.toLowerCase();

		String importSourceName = isUsingLdap ? "LDAP" : "CSV file";

		boolean skip_dataset = Boolean.parseBoolean(this.getParamValue("skip-dataset"));
		boolean emailNotification = Boolean.parseBoolean(this.getParamValue("email-notification"));
		boolean initExtendedData = Boolean.parseBoolean(this.getParamValue("save-extended-data"));
		boolean activateImportedUsers = Boolean.parseBoolean(this.getParamValue("activate-imported-users"));

		final Long orgId = getSessionOrgId();
		// The policy object returned here is passed to validateUserName for every record.
		PinTanAdmin rootAdmin = getMobileAuthService().getPasswordPolicy(orgId, 4, conn);

		Map<String, Map<String, String[]>> validUsers = new HashMap<>();
		Map<String, Map<String, String[]>> skippedUsers = new HashMap<>();
		Map<String, IdProfile> profilesToNotify = new HashMap<>();

		Map<String, PersonDataType> definitions = new HashMap<>();
		Set<String> undefinedFields = new HashSet<>();

		// validate the parsed data
		for (Map<String, String[]> record : records) {

			// Only the first value of each field is used to fill the user name pattern.
			Map<String, String> recordValueString = record.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()[0]));

			StringBuilder username_builder = StringUtil.replaceKeysEscaped(new StringBuilder(userKeyMap), DashboardRequests.fillStringMap(null, recordValueString, null));
			String username_ = username_builder.toString();

			// With skip-dataset set, none of these checks run and every record goes into
			// validUsers; a repeated user name then overwrites the earlier record in the map.
			if(!skip_dataset) {

				// check if user has a name at all
				if (username_.isEmpty()) {
					skippedUsers.put(username_, record);
					String msg = "Cannot import users from " + importSourceName + " because at least one user name will be empty for data: " + record;
					throw new SecResultException(msg, 400);
				}

				// check if user name is unique
				if (validUsers.containsKey(username_)) {
					skippedUsers.put(username_, record);
					String msg = "Cannot import users from " + importSourceName + " because the user names will not be unique: Found " + username_ + " at least twice";
					throw new SecResultException(msg, 400);
				}

				// check if user name is valid
				try {
					// A name the server rejects aborts the whole import before any user is saved.
					getMobileAuthService().validateUserName(username_, rootAdmin, getSessionOrgId(), conn);
				} catch (AuthSessionException e) {
					Logger.logException(e);
					skippedUsers.put(username_, record);
					String msg = "Cannot import users from " + importSourceName + " because at least one user name is not compliant: " + e.getMessage();
					throw new SecResultException(msg, 400, e);
				}

				// check if value length < 255
				for (Object val : record.values()) {
					if (val != null && String.valueOf(val).length() > 255) {
						skippedUsers.put(username_, record);
                        String msg = "Cannot import users from " + importSourceName + " because at least one value is longer than 255 characters for data: " + record;
                        throw new SecResultException(msg, 400);
					}
				}

				// if user has no email address and "informUserNotification" is chosen, dataset gets skippedUsers
				if(emailNotification && String.valueOf(record.get("IdProfile.emailAddress")) == null){
					skippedUsers.put(username_, record);
                        String msg = "Cannot import users from " + importSourceName + " because at least one user does not have an email address and cannot be informed as requested: " + record;
					throw new SecResultException(msg, 400);
				}

			}

			// validUsers is a HashMap keyed by user name, so users are saved in hash order, not in
			// record order.
			validUsers.put(username_, record);
		}

		final Long loggedInAdminUserId = this.getSessionUserId();

		// progress and progressMax are updated as users are stored, so the client can poll
		// how far the import has got.
		progress = 0;
		// progressMax is the number of distinct user names that passed validation.
		progressMax = validUsers.size();

		PersonDataTypeDao pdtDao = new PersonDataTypeDao(reqCtx,getIdentityProvider());
		DuplCheckConfDao dccDao = new DuplCheckConfDao(reqCtx, getIdentityProvider());

		long importedUsers = 0;
		long skippedUserCount = 0;

		for (Map.Entry<String, Map<String, String[]>> data : validUsers.entrySet()) {

			String username_ = data.getKey();
			Map<String, String[]> record = data.getValue();

			progress += 1;
			nameOverride = "Importing user '" + username_ + "'";
			// Cancellation is checked before each user; users saved before the check stay saved.
			if (this.canceled) throw new SecResultException("The " + importSourceName + " import was canceled.", 422);

			// map the values to database names
			Map<String, String[]> mappedData = new HashMap<>(record.size());
			for (Map.Entry<String, String> mapping : mappings.entrySet()) {
				String source = mapping.getValue();
				if (source == null || source.isEmpty()) continue;

				String[] value = record.get(source);
				if (value == null) continue;

				mappedData.put(mapping.getKey(), value);
			}

			// 2. populate an IdProfile object with the data
			IdProfile profile = new IdProfile();

			// Extended data is kept only when save-extended-data is set; otherwise populateProfile
			// creates its own map and the ExtPersonData values are discarded.
			Map<String, ExtPersonData> extendedData = null;
			if (initExtendedData) {
				extendedData = new HashMap<>();
			}

			this.populateProfile(profile, extendedData, mappedData);

			try {
				if (extendedData != null) {
					// 3. look up the PersonDataType of each extended data field
					//    and save the extended data to the database

					for (ExtPersonData data_ : extendedData.values()) {
						String fieldName = data_.getPersonDataTypeName();
						// definitions caches the types found across all users, and undefinedFields
						// remembers names that were not found, so each field name reaches the
						// database lookup once per import.
						if (undefinedFields.contains(fieldName)) continue;

						PersonDataType definition = definitions.get(fieldName);

						// if the definition is not cached yet, load it from the database
						if (definition == null) {
							definition = pdtDao.findByDescription(fieldName, conn);
							if (definition == null) {
								undefinedFields.add(fieldName);
							} else {
								definitions.put(fieldName, definition);
							}
						}
						validatePersonData(null, definition, data_.getContent(), reqCtx, conn);
					}
				}

				// A duplicate match or a save failure is handled by the catch below. With
				// skip-dataset it is logged and counted and the next user continues; otherwise the
				// import stops with a 400, and the users saved so far remain.
				dccDao.checkDuplicate(profile, null, orgId, conn);
				saveIdSecSignId(username_, profile, extendedData, activateImportedUsers, importedFrom, isUsingLdap, loggedInAdminUserId, reqCtx, orgId, conn);

				importedUsers++;

				if (emailNotification) {
					profilesToNotify.put(username_,profile);
				}

			} catch (Exception e) {
				skippedUsers.put(username_, record);
				skippedUserCount++;

				if (skip_dataset) {
					Logger.logException(e);
				} else {
					String msg = "Cannot import user from " + importSourceName + ": " + e.getMessage();
                    throw new SecResultException(msg, 400, e);
				}
			}
		}

		// numOfSkippedUsers counts only users that failed at this save stage, because validation
		// failures have already aborted the import.
		result.put("numOfImportedUsers", importedUsers);
		result.put("numOfSkippedUsers", skippedUserCount);
		result.put("skippedUsers", skippedUsers);


		// if selected, an email is sent to every imported user
		if(emailNotification){
			// Only users that were saved are emailed. The SecSignID is loaded again by name to
			// serve as the recipient, profiles without an email address are skipped with a
			// warning, and a failed send is logged without stopping the other notifications.
			Map<String, IdProfile> fnotifyProfs = new HashMap<>();

			for(Map.Entry<String, IdProfile> profile : profilesToNotify.entrySet()){

				String username_ = profile.getKey();

			    SecSignID idProfile = getSecSignId(username_, reqCtx, conn);

				IdProfile p = profile.getValue();
				if(p.getEmailAddress() == null){
					Logger.logWarning("Cannot send an email notification to '"+username_+"' because no email address was found in CSV file.");
					continue;
				}

				Map<String, String> tags = new HashMap<>();
				tags.put("SECSIGNID", username_);
				tags.put("USER_NAME", username_);

				try {
					EmailPatternUtils.create(13, orgId).addRecipient(idProfile).addParameters(tags).send(conn);
				} catch (Exception e) {
					Logger.logException(e);
					fnotifyProfs.put(profile.getKey(), profile.getValue());
				}

			}
		}

		return;
	}

	/**
	 * Saves one user with a null password and updateExisting set, and tags the session origin as
	 * IMPORT with the acting admin's id and the source. The time the save took is logged at trace
	 * level.
	 */
	private static void saveIdSecSignId(String username, IdProfile profile, Map<String, ExtPersonData> extendedData,
										 boolean activateImportedUsers, String importedFrom, boolean isUsingLdap,
										 Long loggedInUserId, RequestContext reqCtx, Long orgId, Connection conn)
			throws AuthSessionException, SecResultException {

		String pwd = null;
		Logger.logInfo("Import SecSign ID with username '"+username+"'.");
		long timePrepared = System.currentTimeMillis();

		boolean updateExisting = true;
		ExtPersonData[] extendedDataArr = extendedData != null ? extendedData.values().toArray(new ExtPersonData[0]) : null;
		String additionalInformation = "Imported by (" + loggedInUserId + ") from " + importedFrom;

		OriginTag sessionRequest = new OriginTag(SessionOrigin.IMPORT, additionalInformation);

		getMobileAuthService().saveSecSignId(username, pwd, profile, extendedDataArr,
                activateImportedUsers, importedFrom, isUsingLdap, updateExisting, loggedInUserId, sessionRequest, orgId, conn);

		long timeCompleted = System.currentTimeMillis();
		Logger.logTrace("Import SecSign ID with username '"+username+"' took " + (timeCompleted - timePrepared) + "ms" );
	}

	/**
	 * Takes a map of field mappings to values and fills an IdProfile and extended data from those values.
	 *
	 * @param profile       the profile whose setters are called for IdProfile fields
	 * @param extendedData  receives an ExtPersonData for each ExtPersonData field
	 * @param mappedData    Map of Database Field name to its values
	 */
	private final void populateProfile(IdProfile profile, Map<String, ExtPersonData> extendedData, Map<String, String[]> mappedData) {
		// Each key is split at its first dot: "IdProfile.emailAddress" calls
		// setEmailAddress(String) through reflection. A key such as "ExtPersonData.Notes" becomes
		// an ExtPersonData named "Notes", stamped with the current admin and time. Keys with any
		// other prefix are ignored.
		if (mappedData == null || mappedData.isEmpty()) return;

		// Replacing a null argument here only affects the local variable, so the caller never sees
		// the new profile or the new map.
		if (profile == null) profile = new IdProfile();
		if (extendedData == null) extendedData = new HashMap<>();

		final Class<IdProfile> profileClass = IdProfile.class;
		Date dateNow = new Date();
		Long actor = this.getSessionUserId();
		for (Map.Entry<String, String[]> mapped : mappedData.entrySet()) {
			String mappingName = mapped.getKey();
			String[] splits = mappingName.split("\\.", 2);
			String[] values = mapped.getValue();

			String value;
			// A field with several values is logged as an error and set to null, so its setter is
			// still called and the profile field ends up null.
			if (values == null) {
				value = null;
			} else if (values.length != 1) {
				value = null;
				Logger.logError("Could not set value for " + mappingName + " on IdProfile because there are "+values.length+" values.");
			} else {
				value = values[0];
			}


			if (splits[0].equals("IdProfile")) {

				String fieldName = splits[1].substring(0, 1).toUpperCase() + splits[1].substring(1);

				try {
					// A mapped name with no matching one-String setter is only logged, and the
					// import continues without that field.
					Method method = profileClass.getMethod("set" + fieldName, String.class);
					method.invoke(profile, value);
				} catch (Exception e) {
					Logger.logExceptionWithMessage(e, "Could not set value for " + fieldName + " on IdProfile: " + e.getMessage());
				}

			} else if (splits[0].equals("ExtPersonData")) {
				ExtPersonData pd = new ExtPersonData();
				pd.setPersonDataTypeName(splits[1]);
				pd.setCreatedBy(actor);
				pd.setDateCreated(dateNow);

				// Extended content is cut to its first 255 characters instead of being rejected.
				if (value != null && value.length() > 255) value = value.substring(0, 255);
				pd.setContent(value);
				extendedData.put(splits[1], pd);
			}
		}

	}

	/**
	 * DELETE always fails with method-not-allowed.
	 */
	@Override
	protected void doDelete(RequestContext reqCtx, Connection conn) throws SecResultException {
		throw methodNotAllowed();
	}

	/**
	 * Only GET and POST are accepted on this resource.
	 */
	@Override
	protected Set<Integer> allowedMethods() {
		return methodsGetPost;
	}

	@Override
	public StringBuilder createHtml() {
		// Concatenates the page templates in a fixed order and then fills their placeholders from
		// the current result map.
		StringBuilder html = getPatternText("pattern/pattern_serverconfig_checks.html");
		html.append(getPatternText("pattern/pattern_extdata_create_dialog.html"));
		html.append(getPatternText("pattern/pattern_enrollment_details_extpersondata.html"));
		html.append(getPatternText("pattern/pattern_enrollment_details_userimport.html"));
		html.append(getPatternText("pattern/pattern_serverconfig_idprofileconf_dialog.html"));
		html.append(getPatternText("pattern/pattern_enrollment_details.html"));

		StringUtil.replaceKeysEscaped(html, toReplaceValues(result));

		return html;
	}
}
