/*
 * Serves REST requests for app update messages: records holding a message text, a mobile device
 * type, an optional minimum build or packed minimum OS version, an optional language and enabled
 * and block-all flags. GET returns one message by id or all of them keyed by id, POST creates a
 * message, replaces one, or only switches its enabled flag, and DELETE removes one or more ids.
 * Every action first checks its own permission through the inherited permissionChecker and throws
 * a 403 result when it is refused. Create and update both build their message from request
 * parameters in parseUpdateMessage and answer with toMap of that message. The answers are stored
 * in the inherited result field, which createHtml later renders with the template that matches the
 * same GET branch.
 */
package welroren.secsignersigg;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.Language;
import welroren.mobile.bo.AppUpdateMsg;
import welroren.mobile.bo.MobileDeviceType;

public class AppUpdateMsgResource extends RestRequest {

	@Override
	protected void doGet(final RequestContext reqContext, final Connection dbConn) throws SQLException, SecSignerException, SecResultException {
		// With the REST defaults the first path parameter is read as the numeric id of one
		// message; otherwise the whole list is returned, keyed by message id.
		if (isUsingRestDefaults()) {
			// use defaults and read entry by id
			result = getDetails(getPathParamLong(0), reqContext, dbConn);

		} else {
			// perform a non-default action!
			result = getList(reqContext, dbConn);

		}
	}

	@Override
	protected void doPost(final RequestContext reqContext, final Connection dbConn)
			throws SQLException, SecSignerException, SecResultException {
		// With the defaults exactly one path parameter, the message id, is required; without them
		// a new message is created from the request parameters.
		if (isUsingRestDefaults()) {
			// either updating the entry or just enabling / disabling the message

			if (getPathParamCount() != 1) {
				throw wrongParameterCount();
			}

			// Only the literal value "enabled" takes the toggle-only path; any other value, or no
			// "update" parameter at all, runs the full update.
			final String check = getFirstParamValue("update");
			if ("enabled".equals(check)) {
				if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.AppUpdateMessage.updateAppUpdateMessage",
						reqContext, dbConn)) {
					throw new SecResultException(
							"User '" + permissionChecker.getUserName() + "' is not allowed to update an app update message.",
							HttpURLConnection.HTTP_FORBIDDEN);
				}
				final boolean enabled;
				try {
					// The flag is an integer here: 1 enables and any other number disables, while
					// a non-number such as "true" gives 400. parseUpdateMessage reads the same
					// parameter with Boolean.valueOf instead.
					enabled = Integer.parseInt(getFirstParamValue("enabled")) == 1;
				} catch (final NumberFormatException e1) {
					throw new SecResultException("Wrong value for enabled.", HttpURLConnection.HTTP_BAD_REQUEST);
				}
				AppUpdateMsgDao appUpdateMsgDao = new AppUpdateMsgDao(reqContext, getIdentityProvider());
				// The first message carries only the new enabled value; the second carries only
				// the id that selects the row to change.
				AppUpdateMsg setAppUpdateMsg = new AppUpdateMsg();
				setAppUpdateMsg.setEnabled(enabled);
				AppUpdateMsg updateAppUpdateMsg = new AppUpdateMsg();
				updateAppUpdateMsg.setId(getPathParamLong(0));
				try {
					// enable or disable message
					final long updateCount = appUpdateMsgDao.update(setAppUpdateMsg, updateAppUpdateMsg, dbConn);
					// Only more than one matching row raises a 500; a count of 0 is not reported
					// on this path.
					if (updateCount > 1) {
						throw new SecResultException("Could not enable/disable app update message because " + updateCount
								+ " instances found in database for ID '" + getPathParam(0) + ".",
								HttpURLConnection.HTTP_INTERNAL_ERROR);
					}
				} catch (final BoException e) {
					Logger.logException(e);
					throw internalError("Could not enable/disable app update message", e);
				}

			} else {
				result = update(getPathParamLong(0), reqContext, dbConn);

			}
		} else {
			result = create(reqContext, dbConn);
		}
	}

	/**
	 * Builds an unsaved message from request parameters and answers any bad input with a 400
	 * result. It requires "mobiletype" and "appmsg", and it rejects requests that send both a
	 * build and an OS version or both a language id and a language code.
	 */
	private final AppUpdateMsg parseUpdateMessage() throws SecResultException {

		String minAllowedBuild = getFirstParamValue("minallowedbuild");
		String minAllowedOS = getFirstParamValue("minallowedos");
		// The conflict check looks only at presence, so an empty value for one parameter still
		// conflicts with the other.
		if (minAllowedBuild != null && minAllowedOS != null) {
			throw new SecResultException("Both values minallowedbuild and minallowedos cannot be set at the same time.",
					HttpURLConnection.HTTP_BAD_REQUEST);
		}
		Long build = null;
		// An empty or absent value leaves the build null.
		if (minAllowedBuild != null && !minAllowedBuild.isEmpty()) {
			try {
				build = Long.valueOf(minAllowedBuild);
			} catch (final NumberFormatException ex) {
				throw new SecResultException("The min allowed build number is not a number.",
						HttpURLConnection.HTTP_BAD_REQUEST);
			}
		}
		Long osVersion = null;
		if (minAllowedOS != null && !minAllowedOS.isEmpty()) {
			// X.Y.Z
			String[] vers = new String[] { "0", "0", "0" };
			String[] parts = StringUtil.splitOnChar(minAllowedOS, '.');
			if (parts.length < 1) {
				throw new SecResultException(
						"The value of the min allowed OS version must have the pattern X.Y.Z for major version, minor version and patch level.",
						HttpURLConnection.HTTP_BAD_REQUEST);
			}
			System.arraycopy(parts, 0, vers, 0, Math.min(parts.length, 3));
			try {
				// Packs the version as major*65536 + minor*256 + patch: "10.3.1" gives 655360 +
				// 768 + 1 = 656129, which toMap turns back into a string byte by byte.
				osVersion = (Long.parseLong(vers[0]) << 16) + (Long.parseLong(vers[1]) << 8) + Long.parseLong(vers[2]);
			} catch (final NumberFormatException ex) {
				throw new SecResultException(
						"At least one part of the min allowed OS version is not a number. It must have the pattern X.Y.Z for major version, minor version and patch level.",
						HttpURLConnection.HTTP_BAD_REQUEST);
			}
		}
		String mobileType = getFirstParamValue("mobiletype");
		if (mobileType == null || mobileType.isEmpty()) {
			throw new SecResultException("The mobile device type is not specified.",
					HttpURLConnection.HTTP_BAD_REQUEST);
		}
		Long mobileTypeId = null;
		try {
			// The device type must be sent as its numeric id.
			mobileTypeId = Long.valueOf(mobileType);
		} catch (final NumberFormatException ex) {
			throw new SecResultException("The mobile device type is not a number.",
					HttpURLConnection.HTTP_BAD_REQUEST);
		}
		AppUpdateMsg msg = new AppUpdateMsg();
		// Boolean.valueOf yields true only for "true" in any letter case; an absent or different
		// value yields false.
		msg.setEnabled(Boolean.valueOf(getFirstParamValue("enabled")));
		msg.setBlockAll(Boolean.valueOf(getFirstParamValue("blockall")));
		msg.setMinAllowedBuild(build);
		msg.setMinAllowedOS(osVersion);
		msg.setMobileDeviceTypeId(mobileTypeId);

		// language
		String languageId = getFirstParamValue("languageid");
		String languageCode = getFirstParamValue("languagecode");
		if (languageId != null && languageCode != null) {
			throw new SecResultException("Both values languageid and languagecode cannot be set at the same time.",
					HttpURLConnection.HTTP_BAD_REQUEST);
		}
		// A language id is first tried with LanguageDao.getLanguageId, and a positive result wins;
		// otherwise it is read with Long.decode, which also takes hex such as "0x2".
		if (languageId != null) {
			int id = LanguageDao.getLanguageId(languageId);
			if (id > 0) {
				msg.setLanguageId(Long.valueOf(id));
			} else {
				msg.setLanguageId(Long.decode(languageId));
			}
		} else if (languageCode != null) {
			int id = LanguageDao.getLanguageId(languageCode);
			// A result of 0 means the code could not be resolved, so the request is rejected.
			if (id == 0) {
				throw new SecResultException("Could not get language id from language code '" + languageCode + "'.",
						HttpURLConnection.HTTP_BAD_REQUEST);
			}
			msg.setLanguageId(Long.valueOf(id));
		}

		// message
		if (!hasParameter("appmsg")) {
			throw new SecResultException("No app update message specified.", HttpURLConnection.HTTP_BAD_REQUEST);
		}
		String value = getFirstParamValue("appmsg");
		if (value == null) {
			throw new SecResultException("No app update message specified.", HttpURLConnection.HTTP_BAD_REQUEST);
		}
		// The text is stored as UTF-8 bytes, and toMap reads it back with getMsgTextAsString.
		msg.setMsgText(value.getBytes(StandardCharsets.UTF_8));

		return msg;
	}

	/**
	 * Gets the details about an app-update message.
	 * 
	 * @param msgId the message id
	 * @param reqContext the request context
	 * @param dbConn the connection to the database
	 * @return the result parameters
	 * @throws SecResultException if an error happened
	 * @throws SQLException if a database error happened
	 * @throws ServiceException if something else failed
	 */
	private final Map<String, Object> getDetails(final Long msgId, final RequestContext reqContext, final Connection dbConn)
			throws SecResultException, SQLException, SecSignerException {
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessageDetails", reqContext,
				dbConn)) {
			throw new SecResultException(
					"User '" + permissionChecker.getUserName() + "' is not allowed to get details of an app update message.",
					HttpURLConnection.HTTP_FORBIDDEN);
		}
		Logger.logInfo("Get details of app update message with id '" + msgId + "'.");
		AppUpdateMsgDao appUpdateMsgDao = new AppUpdateMsgDao(reqContext, getIdentityProvider());
		AppUpdateMsg appUpdateMsg = appUpdateMsgDao.getById(msgId, dbConn);
		// The loaded message goes straight into toMap; the "language" entry then adds a display
		// name, German when the request language is "de" and English for any other language.
		Map<String, Object> map = toMap(appUpdateMsg);
		Long languageId = appUpdateMsg.getLanguageId();
		if (languageId != null) {
			LanguageDao languageDao = new LanguageDao(reqContext, getIdentityProvider());
			Language language = languageDao.getLanguage(languageId.intValue(), dbConn);
			final String lang = getLanguage();
			if (lang.equals("de")) {
				map.put("language", language.getGermanName());
			} else {
				map.put("language", language.getEnglishName());
			}
		} else {
			map.put("language", null);
		}
		return map;
	}

	/**
	 * Get a list of all app update messages
	 * 
	 * @param reqContext the request context
	 * @param dbConn the connection to the database
	 * @return map with ids and their messages
	 * @throws SecResultException if an error happened
	 * @throws SQLException if a database error happened
	 * @throws ServiceException if something else failed
	 */
	private final Map<String, Object> getList(final RequestContext reqContext, final Connection dbConn)
			throws SecResultException, SQLException, SecSignerException {
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessagesList",
				reqContext, dbConn)) {
			throw new SecResultException("User '" + permissionChecker.getUserName()
					+ "' is not allowed to get list of app update messages.",
					HttpURLConnection.HTTP_FORBIDDEN);
		}
		Logger.logInfo("Get list of all app update messages.");
		// Keys are message ids as strings, and each value is the toMap map of that message plus a
		// "language" name.
		final Map<String, Object> appUpdateMessageMap = new HashMap<>();
		AppUpdateMsgDao appUpdateMsgDao = new AppUpdateMsgDao(reqContext, getIdentityProvider());
		final List<AppUpdateMsg> msgList = appUpdateMsgDao.readAllBos(dbConn);
		// A null list from the DAO yields an empty map.
		if (msgList != null) {
			LanguageDao languageDao = new LanguageDao(reqContext, getIdentityProvider());
			final String lang = getLanguage();

			// create a map with names for languages
			final Map<Long, String> languageNameMap = new HashMap<>();
			for (final AppUpdateMsg msg : msgList) {
				Map<String, Object> map = toMap(msg);
				Long languageId = msg.getLanguageId();
				if (languageId != null) {
					if (!languageNameMap.containsKey(languageId)) {
						// determine language name for id
						Language language = languageDao.getLanguage(languageId.intValue(), dbConn);
						final String languageName;
						if (lang.equals("de")) {
							languageName = language.getGermanName();
						} else {
							languageName = language.getEnglishName();
						}
						languageNameMap.put(languageId, languageName);
					}
					map.put("language", languageNameMap.get(languageId));

				} else {
					map.put("language", null);
				}
				appUpdateMessageMap.put(msg.getId().toString(), map);
			}
		}
		return appUpdateMessageMap;
	}

	/**
	 * Update an AppUpdate message
	 * 
	 * @param id the id of the app update message
	 * @param reqContext the request context
	 * @param dbConn the connection to the database
	 * @return the result parameters
	 * @throws ServiceException if a service error happened
	 * @throws SQLException if a database error happened
	 * @throws SecResultException if an error happened
	 */
	private final Map<String, Object> update(final Long id, final RequestContext reqContext, final Connection dbConn)
			throws SecSignerException, SQLException, SecResultException {
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.AppUpdateMessage.updateAppUpdateMessage", reqContext,
				dbConn)) {
			throw new SecResultException(
					"User '" + permissionChecker.getUserName() + "' is not allowed to update an app update message.",
					HttpURLConnection.HTTP_FORBIDDEN);
		}
		Logger.logInfo("Update app update message with id '" + id + "'.");
		AppUpdateMsgDao appUpdateMsgDao = new AppUpdateMsgDao(reqContext, getIdentityProvider());

		// The match criteria hold only the id, so exactly the row with that id is targeted.
		AppUpdateMsg oldAppUpdateMsg = new AppUpdateMsg();
		oldAppUpdateMsg.setId(id);

		AppUpdateMsg newAppUpdateMsg = parseUpdateMessage();

		// fix message: min os version or build
		final List<String> emptyFields = new ArrayList<>();
		if (newAppUpdateMsg.getMinAllowedBuild() == null) {
			emptyFields.add("minAllowedBuild");
		}
		if (newAppUpdateMsg.getMinAllowedOS() == null) {
			emptyFields.add("minAllowedOS");
		}
		if (newAppUpdateMsg.getLanguageId() == null) {
			emptyFields.add("languageId");
		}
		if (!emptyFields.isEmpty()) {
			newAppUpdateMsg.setSelectedAttributes(emptyFields.toArray(new String[0]));
		}

		// update record
		try {
			long matchCount = appUpdateMsgDao.update(newAppUpdateMsg, oldAppUpdateMsg, dbConn);
			// 0 rows gives 404 and more than one gives 500, so only a single match counts as
			// success.
			if (matchCount == 0) {
				throw new SecResultException("App update message not found with id '" + id + "'.",
						HttpURLConnection.HTTP_NOT_FOUND);
			} else if (matchCount != 1) {
				throw new SecResultException(
						"Updated '" + matchCount + "' instances of app update message with id '" + id
								+ "' but the id must be unique.",
								HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
		} catch (final BoException e) {
			Logger.logException(e);
			throw internalError("Could not store new app update message", e);
		}

		// The answer is built from the parsed request values, not reread from the database.
		return toMap(newAppUpdateMsg);
	}

	private final Map<String, Object> create(final RequestContext reqContext, final Connection dbConn) throws SecSignerException, SQLException, SecResultException {
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.AppUpdateMessage.createAppUpdateMessage", reqContext,
				dbConn)) {
			throw new SecResultException(
					"User '" + permissionChecker.getUserName() + "' is not allowed to create an app update message.",
					HttpURLConnection.HTTP_FORBIDDEN);
		}
		Logger.logInfo("Create new app update message.");
		AppUpdateMsgDao appUpdateMsgDao = new AppUpdateMsgDao(reqContext, getIdentityProvider());
		// Parses the request, inserts the message and answers with toMap of the inserted object;
		// DAO failures are logged and returned as an internal error.
		AppUpdateMsg newAppUpdateMsg = parseUpdateMessage();
		try {
			appUpdateMsgDao.insert(newAppUpdateMsg, dbConn);
		} catch (final BoException e) {
			Logger.logException(e);
			throw internalError("Could not store new app update message", e);
		}

		return toMap(newAppUpdateMsg);
	}

	@Override
	protected void doDelete(final RequestContext reqContext, final Connection dbConn) throws SecResultException, SecSignerException, SQLException {
		// Only the default form with exactly one path parameter is accepted; any other form is
		// answered with wrongParameterCount.
		if (isUsingRestDefaults()) {
			// delete each given id
			if (getPathParamCount() != 1) {
				throw wrongParameterCount();
			}

			// getLongParams may yield several ids from the one path parameter; each is deleted in
			// turn with its own permission check, and an exception stops the loop at that id.
			final Long[] ids = getLongParams(0);
			// A null array means nothing is deleted and no error is raised.
			if (ids != null) {
				for (final Long id : ids) {
					deleteMessage(id, reqContext, dbConn);
				}
			}

		} else {
			// additional delete actions?
			throw wrongParameterCount();
		}

	}

	private final void deleteMessage(final Long id, final RequestContext reqContext, final Connection dbConn)
			throws SecResultException, SecSignerException, SQLException {
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.AppUpdateMessage.deleteAppUpdateMessage", reqContext,
				dbConn)) {
			throw new SecResultException(
					"User '" + permissionChecker.getUserName() + "' is not allowed to delete app update message.",
					HttpURLConnection.HTTP_FORBIDDEN);
		}
		Logger.logInfo("Delete app update message with id '" + id + "'.");
		AppUpdateMsgDao appUpdateMsgDao = new AppUpdateMsgDao(reqContext, getIdentityProvider());

		AppUpdateMsg appUpdateMsg = new AppUpdateMsg();
		appUpdateMsg.setId(id);
		long updateCount = appUpdateMsgDao.delete(appUpdateMsg, dbConn);
		// Only more than one deleted row raises a 500; an unknown id with a count of 0 passes
		// silently.
		if (updateCount > 1) {
			throw new SecResultException("Could delete app update message because " + updateCount
					+ " instances have been found in database with ID '" + id + "'.",
					HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
	}

	@Override
	protected Set<Integer> allowedMethods() {
		return methodsGetPostDelete;
	}

	/**
	 * Extends toBaseMap with device type, OS version string, active and block flags, language code
	 * and text. The device type id must be non-null because intValue is called on it.
	 */
	private final Map<String, Object> toMap(final AppUpdateMsg appUpdateMsg) {
		final Map<String, Object> map = toBaseMap(appUpdateMsg);
		map.put("typeid", appUpdateMsg.getMobileDeviceTypeId());
		map.put("devicetype", MobileDeviceType.deviceTypeName(appUpdateMsg.getMobileDeviceTypeId().intValue()));

		// A null OS version and a value of 0 both give a null version string.
		long minAllowedOSVersion = 0;
		if (appUpdateMsg.getMinAllowedOS() != null) {
			minAllowedOSVersion = appUpdateMsg.getMinAllowedOS().longValue();
		}
		if (minAllowedOSVersion > 0) {
			// build version string
			map.put("minallowedosversion", ((minAllowedOSVersion >> 16) & 0xff) + "." + ((minAllowedOSVersion >> 8) & 0xff)
					+ "." + (minAllowedOSVersion & 0xff));
		} else {
			map.put("minallowedosversion", null);
		}
		putActive(appUpdateMsg.getEnabled(), map);
		Boolean blockAll = appUpdateMsg.getBlockAll();
		// Only Boolean.TRUE counts as blocking; null gives 0 and an empty block text.
		if (Boolean.TRUE.equals(blockAll)) {
			map.put("blockrequests", Long.valueOf(1));
			map.put("blocktext", "block");
		} else {
			map.put("blockrequests", Long.valueOf(0));
			map.put("blocktext", "");
		}

		if (appUpdateMsg.getLanguageId() != null) {
			map.put("languagecode", LanguageDao.getLanguageCode(appUpdateMsg.getLanguageId().intValue()));
		} else {
			map.put("languagecode", null);
		}
		map.put("message", appUpdateMsg.getMsgTextAsString());

		return map;
	}

	@SuppressWarnings("unchecked")
	@Override
	public StringBuilder createHtml() {
		// Follows the same branch as doGet, so result has the shape the chosen template expects.
		if (isUsingRestDefaults()) {
			// default: single entry view / update page	
			return detailsTemplate();
		} else {
			// not default: plain list view
			return listTemplate();
		}
	}

	private final StringBuilder detailsTemplate() {
			// The summernote script text comes first, then the details pattern; placeholders are
			// filled from result, with the flag passed as false.
			StringBuilder page = new StringBuilder(getPatternText("pattern/js/pattern_summernote.js"));
			page.append(getPatternText("pattern/pattern_appupdatemsg_details.html"));
			StringUtil.replaceKeysWithFlag(page, buildReplacements(result), false);
			return page;
	}

	@SuppressWarnings("unchecked")
	private final StringBuilder listTemplate() {
		StringBuilder page = new StringBuilder(getPatternText("pattern/js/pattern_summernote.js"));
		page.append(createListHtml("appupdatemsg"));
		// Rows are emitted in the order sortedKeys gives for "minallowedos"; each value in result
		// is one message map built by getList.
		List<String> keyList = sortedKeys(result, "minallowedos");
		StringBuilder lineTemplate = getPatternText("pattern/pattern_appupdatemsg_listitem.html");
		for (String iter : keyList) {
			Map<String, Object> langMap = (Map<String, Object>) result.get(iter);
			Map<String, Object> tmpMap = new HashMap<>(buildReplacements(langMap));
			// A checkbox placeholder becomes "checked" only when the stored value is Boolean.TRUE.
			if (Boolean.TRUE.equals(langMap.get("enabled"))) {
				tmpMap.put("%enabled-checked%", "checked");
			} else {
				tmpMap.put("%enabled-checked%", "");
			}
			if (Boolean.TRUE.equals(langMap.get("blockall"))) {
				tmpMap.put("%blockall-checked%", "checked");
			} else {
				tmpMap.put("%blockall-checked%", "");
			}
			// Each row fills its own copy of the row template.
			StringBuilder linePage = new StringBuilder(lineTemplate);
			StringUtil.replaceKeysEscaped(linePage, tmpMap);
			page.append(linePage);
		}
		// The list is closed with the shared list-view end pattern.
		page.append(getPatternText("pattern/pattern_listview_end.html"));

		return page;
	}
}
