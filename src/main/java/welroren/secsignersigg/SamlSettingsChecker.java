package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import welroren.mobile.bo.SAMLSettings;

/**
 * Check for default SAML settings in the DB.
 */
public final class SamlSettingsChecker {

	/**
	 * Check whether all DB settings are set for all Orgs in the DB for SAML and add
	 * them, if they are missing.
	 * 
	 * Otherwise, an Exception will be logged, but not rethrown.
	 */
	public static void checkSamlSettings(RequestContext context, Connection connection) {
		
		try {
			Logger.logTrace("Will check whether all SAML settings are available in the database.");
			final Long[] orgIds = new OrgDao(context, null).getAllOrgIds(connection);
			// A null array means no org exists yet; the per-org check is then skipped and only
			// logged.
			if (null != orgIds) {
				checkSamlSettingsForOrgs(orgIds, context, connection);
				Logger.logInfo("All SAML settings are available in the database.");
			} else {
				Logger.logInfo("No Org exists yet so SAML settings are not yet available in the database.");
			}
		} catch (Exception e) {
			Logger.logWarning("Error during default SAML response attribute check: " + e.getLocalizedMessage());
			Logger.logException(e);
		}
	}

	/**
	 * Same as {@link #checkSamlSettings(RequestContext, Connection)} but for one Org only.
	 */
	public static void checkSamlSettingsForOrg(Long orgId, RequestContext context, Connection connection) {
		
		try {
			Logger.logTrace("Will check whether all SAML settings are available in the database for org ID '" + orgId + "'.");
			// Wraps the single ID in an array so the same check as for all orgs is reused.
			checkSamlSettingsForOrgs(new Long[] { orgId }, context, connection);
			Logger.logInfo("All default SAML settings have been set in the database.");
		} catch (Exception e) {
			Logger.logWarning("Error during SAML settings check: " + e.getLocalizedMessage());
			Logger.logException(e);
		}
	}

	/* ----------------------------------------------- */
	/* Private methods.                                */
	/* ----------------------------------------------- */
	
	/**
	 * Check whether all DB settings are set for the given Orgs for SAML and add
	 * them, if they are missing. 
	 * 
	 * Otherwise, an Exception will be logged, but not rethrown.
	 */
	private static void checkSamlSettingsForOrgs(Long[] orgIds, RequestContext context, Connection connection) {
		

		try {
			// The same eight setting objects are reused for every org, with only the org ID and
			// value changed before each lookup and save.
			final List<SAMLSettings> baseSetGlob = Arrays.asList(new SAMLSettings[] {
					SamlSettingsDao.createNamedSetting("SAML_AUTH_METHOD"),
					SamlSettingsDao.createNamedSetting("SAML_ENROLLMENT_SETTINGS"),
					SamlSettingsDao.createNamedSetting("SAML_ENROLLMENT_SETTINGS_PRESETID_ACCOUNTNAME_ATTR"),
					SamlSettingsDao.createNamedSetting("SAML_ENROLLMENT_SETTINGS_PRESETID_SOURCE_ATTR"),
					SamlSettingsDao.createNamedSetting("SAML_RESPONSE_ATTR_NOT_FOUND_HANDLING"),
					SamlSettingsDao.createNamedSetting("SAML_SSO_ACTIVE"),
					SamlSettingsDao.createNamedSetting("SAML_SSO_SESSIONOVERRIDE"),
					SamlSettingsDao.createNamedSetting("SAML_COMBINED_USERDIRECTORY")});

			final SamlSettingsDao setDao = new SamlSettingsDao(context, null);
			for (Long orgId : orgIds) {
				for (SAMLSettings sett : baseSetGlob) {
					sett.setOrgId(orgId);
					sett.setSettingValue(null);
					// A setting is written only when no matching row exists, so values already in
					// the database are never overwritten.
					if (setDao.countBo(sett, connection) < 1) {
						// The value is set only on the insert path, so the count above matches on
						// name and org alone, not on a value left over from a previous org.
						sett.setSettingValue(SamlSettingsDao.getDefaultSettingValue(sett.getSettingName()));
						setDao.save(sett, connection);
					}
				}
			}
		} catch (Exception e) {
			Logger.logWarning("Error during SAML setting check: " + e.getLocalizedMessage());
			Logger.logException(e);
		}
	}
}
