/*
 * Serves the organization's SAML login settings for the LDAP page. GET reads each setting through
 * SamlSettingsDao into a map keyed by the form field names. POST writes the submitted form values
 * back one setting at a time. It does this through two parallel arrays, database setting names and
 * request values, where index i of one belongs to index i of the other. Two values are coerced
 * before they are stored: the authentication method list and the missing-attribute handling.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SAMLSettings;

/**
 * REST handler, which handles the SAML settings set from the LDAP menu page.
 */
public class LdapSamlSettingsHandler extends RestRequest {
	
	/** Label for external LDAP users */
	public static String EXT_LDAP_USER_LABEL = "Ext LDAP user";

	@Override
	protected void doGet( RequestContext aRequestContext, Connection aDBConnection ) {
		// The map is stored in the inherited result field instead of being returned, which is how
		// the base class receives the response.
		result = getSamlSettings(aRequestContext, aDBConnection);
	}

	/**
	 * Get saml settings from DB.
	 * @param aRequestContext
	 * @param aDBConnection
	 * @return samlSettings
	 */
	private final Map<String, Object> getSamlSettings(RequestContext aRequestContext, Connection aDBConnection) {
		final Map<String, Object> samlSettings = new HashMap<>();
		final SamlSettingsDao samlSettingsDao = new SamlSettingsDao(aRequestContext, this.getIdentityProvider());
		final Long orgId = this.getOrgId();
		try {
			// The stored value is a comma-joined string, so it is split back into an array; e.g.
			// "1,3" becomes ["1","3"], the reverse of the joining done in doPost.
			samlSettings.put("auth_method", samlSettingsDao.getAuthMethod(orgId, aDBConnection).split(","));
			samlSettings.put("missing_attr_handling", samlSettingsDao.getResponseAttrNotFoundHandling(orgId, aDBConnection));
			samlSettings.put("enrollment_settings", samlSettingsDao.getEnrollmentSettings(orgId, aDBConnection));
			samlSettings.put("ldap_username_attr", samlSettingsDao.getEnrollmentAccountNameAttr(orgId, aDBConnection));
			samlSettings.put("ldap_preset_id_attr", samlSettingsDao.getEnrollmentSourceAttr(orgId, aDBConnection));
			// The flags are sent as their string form, "true" or "false".
			samlSettings.put("sso_active", samlSettingsDao.isSsoActive(orgId, aDBConnection).toString());
			samlSettings.put("sso_override", samlSettingsDao.isSessionOverride(orgId, aDBConnection).toString());
			samlSettings.put("combined_dir", samlSettingsDao.isCombinedUserDirectory(orgId, aDBConnection));
		}  catch ( SQLException se ) {
			// The exception is not rethrown. The caller gets a map holding only the entries put
			// before the failing call, e.g. just auth_method if the second query fails.
			Logger.logException(se);
			Logger.logError("Failed to load SAML settings!" + ": " + se.getMessage());
		}
		return samlSettings;
	}

	@Override
	protected void doPost(RequestContext aRequestContext, Connection aDBConnection) throws SecResultException {
		/** Parse SAML Auth method array-string to valid string for db query */
		final List<String> localdbCheckbox	= getParamStrings("auth_method");

		// Joins the checked methods with a trailing comma each, e.g. ["1","3"] gives "1,3,".
		String authM	= "";
		for (final String authMethod : localdbCheckbox) {
			authM	+= authMethod;
			authM	+= ",";
		}

		// Drops the final comma ("1,3," becomes "1,3"). The empty case is skipped because
		// substring would get a length of -1 there.
		String authMethods= authM.isEmpty() ? authM : authM.substring(0, authM.length() -1);

		/** Setting names and their new values */
		final String [] nameOfSetting 	= {"SAML_AUTH_METHOD",
				"SAML_RESPONSE_ATTR_NOT_FOUND_HANDLING",
				"SAML_SSO_ACTIVE",
				"SAML_SSO_SESSIONOVERRIDE",
				"SAML_ENROLLMENT_SETTINGS",
				"SAML_ENROLLMENT_SETTINGS_PRESETID_ACCOUNTNAME_ATTR",
				"SAML_ENROLLMENT_SETTINGS_PRESETID_SOURCE_ATTR",
				"SAML_COMBINED_USERDIRECTORY"};
		final String [] valueOfSetting	= {authMethods,
				this.getFirstParamValue(new String[]{"missing_attr_handling"}),
				this.getFirstParamValue(new String[]{"sso_active"}),
				this.getFirstParamValue(new String[]{"sso_override"}),
				this.getFirstParamValue(new String[]{"enrollment_settings"}),
				this.getFirstParamValue(new String[]{"ldap_username_attr"}),
				this.getFirstParamValue(new String[]{"ldap_preset_id_attr"}),
				this.getFirstParamValue(new String[]{"combined_dir"})
		};

		// Check if Auth Method is within range: 1, 3, 2, 4, 5, 6
		if (!Arrays.stream(new String[]{"1", "3", "2", "4", "5", "6"}).anyMatch(valueOfSetting[0]::contains)) {
			// The test is substring containment, so "1,3" is kept as is, as is any value that
			// contains at least one of the six digits. A value with none of them, including the
			// empty string, falls back to "1".
			valueOfSetting[0] = "1"; // Default auth method
		}

		// Check if Missing Attribute Handling is within range: empty, none, die
		if (!Arrays.stream(new String[]{"empty", "none", "die"}).anyMatch(valueOfSetting[1]::contains)) {
			// Also a containment test: any value holding one of the three words is stored
			// unchanged, anything else is replaced by "none".
			valueOfSetting[1] = "none"; // Set to none
		}

		/** Create SAMLSetting */
		final SamlSettingsDao samlSettingsDao = new SamlSettingsDao(aRequestContext, this.getIdentityProvider());

		// Store all settings of the organization
		for (int i = 0; i < nameOfSetting.length; i++) {
			// The first object carries the new value. The second carries only the setting name and
			// organization id. Both are handed to updateBo together.
			final SAMLSettings samlSettings 	= new SAMLSettings();
			final SAMLSettings samlSettingsCurr 	= new SAMLSettings();
			samlSettings.setSettingName(nameOfSetting[i]);
			// Empty value: mark the setting value as null
			if(StringUtil.isNullOrEmpty(valueOfSetting[i])) {
				// An empty value is not written as an empty string. Instead the field name is
				// registered so the setting value is set to null.
				samlSettings.setUpdateNullAttributes("settingValue");
			} else {
				samlSettings.setSettingValue(valueOfSetting[i]);
			}
			samlSettingsCurr.setSettingName(nameOfSetting[i]);
			samlSettingsCurr.setOrgId(getOrgId());
			try {
				// A failure here ends the loop. Settings written at earlier indexes are not undone
				// by this method.
				samlSettingsDao.updateBo(samlSettings, samlSettingsCurr, aDBConnection);
				Logger.logInfo("Set SAMLSetting: '" + nameOfSetting[i] + "' to: '"+ valueOfSetting[i] + "'");
			} catch ( BoException | SecSignerException | SQLException ex ) {
				Logger.logException(ex);
				// Every failure type is reported to the client with status 400.
				throw new SecResultException("Failed to update SAML settings: " + ex.getMessage(), 400 );
			}
		}
	}

	@Override
	protected void doDelete(RequestContext aRequestContext, Connection aDBConnection) throws SecResultException {
		// DELETE is rejected outright for this resource.
		throw methodNotAllowed();
	}

	@Override
	protected Set<Integer> allowedMethods() {
		// Only GET and POST are accepted.
		return methodsGetPost;
	}

	@Override
	public StringBuilder createHtml() {
		// There is no HTML view for this resource.
		return null;
	}
}
