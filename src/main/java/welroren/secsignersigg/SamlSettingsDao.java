package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.SAMLSettings;

/**
 * Settings are stored as name/value string rows per org. The typed getters parse those strings.
 */
public class SamlSettingsDao extends BaseDao<SAMLSettings> {

    @Override
    protected SAMLSettings createBo() {
        return new SAMLSettings();
    }

    public SamlSettingsDao(RequestContext ctx, DaoConfig thread) {
        super(ctx, thread);
    }

    /**
     * Get default SAML setting value
     * @param settingName the setting name
     * @return default setting value
     */
    public static String getDefaultSettingValue(String settingName) {

        // A null settingName throws NullPointerException in the string switch. Names not listed
        // here yield null.
        switch (settingName) {
            case "SAML_SSO_ACTIVE":
                return "true";
            case "SAML_SSO_SESSIONOVERRIDE":
                return "false";
            case "SAML_AUTH_METHOD":
                return "1";
            case "SAML_RESPONSE_ATTR_NOT_FOUND_HANDLING":
                return "none";
            case "SAML_COMBINED_USERDIRECTORY":
                return "false";
            default:
                return null;
        }

    }

    /**
     * SAML: Checks if single sign-on (SSO)  functionality is set as active
     * @param orgId orgID of the realm
     * @param connection database connection to use
     * @return true if sso is active, false otherwise.
     */
    public Boolean isSsoActive(Long orgId, Connection connection) throws SQLException {
        // Boolean.valueOf is true only for "true" (case-insensitive). Any other stored value,
        // including null, reads as false.
        return Boolean.valueOf(getSettingValue("SAML_SSO_ACTIVE", orgId, connection));
    }

    /**
     * SAML: Checks if session override is configured
     * @param orgId orgID of the realm
     * @param connection database connection to use
     * @return true if override enabled, false otherwise.
     */
    public Boolean isSessionOverride(Long orgId, Connection connection) throws SQLException {
        return Boolean.valueOf(getSettingValue("SAML_SSO_SESSIONOVERRIDE", orgId, connection));
    }

    /**
     *  SAML: Authentication method to be used during single sign-on (SSO).
     * @param orgId orgID of the realm
     * @param connection database connection to use
     * @return Authentication method
     */
    public String getAuthMethod(Long orgId, Connection connection) throws SQLException {
        return getSettingValue("SAML_AUTH_METHOD", orgId, connection);
    }

    /**
     * SAML: Enrollment enable option
     * @param orgId orgID of the realm
     * @param connection database connection to use
     * @return Enrollement settings value
     */
    public String getEnrollmentSettings(Long orgId, Connection connection) throws SQLException {
        // Unlike the SSO flags, this one has no default in getDefaultSettingValue.
        return getSettingValue("SAML_ENROLLMENT_SETTINGS", orgId, connection);
    }

    /**
     * SAML: Account name attribute
     * @param orgId orgID of the realm
     * @param connection database connection to use
     * @return Account name attribute value
     */
    public String getEnrollmentAccountNameAttr(Long orgId, Connection connection) throws SQLException {
        return getSettingValue("SAML_ENROLLMENT_SETTINGS_PRESETID_ACCOUNTNAME_ATTR", orgId, connection);
    }

    /**
     * SAML: Enrollment combine user directory
     * @param orgId orgID of the realm
     * @param connection database connection to use
     * @return enrollment combine user directory value
     */
    public Boolean isCombinedUserDirectory(Long orgId, Connection connection) throws SQLException {
        return Boolean.valueOf(getSettingValue("SAML_COMBINED_USERDIRECTORY", orgId, connection));
    }

    /**
     * SAML: Enrollment source attribute
     * @param orgId orgID of the realm
     * @param connection database connection to use
     * @return enrollment source attribute value
     */
    public String getEnrollmentSourceAttr(Long orgId, Connection connection) throws SQLException {
        return getSettingValue("SAML_ENROLLMENT_SETTINGS_PRESETID_SOURCE_ATTR", orgId, connection);
    }

    /**
     * SAML: Response when saml response msg does not contain specified SecSign ID attribute of username attribute
     * options:
     *           none, AuthenticationFailure, redirectURl
     * @param orgId orgID of the realm
     * @param connection database connection to use
     * @return attribute of whenRespon value
     */
    public String getResponseAttrNotFoundHandling(Long orgId, Connection connection) throws SQLException {
        return getSettingValue("SAML_RESPONSE_ATTR_NOT_FOUND_HANDLING", orgId, connection);
    }

    /**
     * Returns the value of the setting with the given name and organization.
     *
     * @param settingName the name of the setting
     * @param orgId orgID of the realm
     * @param connection database connection to use
     * @return value of setting with name in connected orgID
     * @throws SQLException in case of an error accessing the DB or if not exactly one such setting exists
     */
    private String getSettingValue(
        String settingName, Long orgId, Connection connection
    )
    throws SQLException {
        SAMLSettings vo = new SAMLSettings();
        vo.setSettingName(settingName);
        vo.setOrgId(orgId);

        // Both the name and the org ID filter the query. A null orgId is left out of the template,
        // like any other null field.
        List<SAMLSettings> settings = findByExample(vo, connection);

        // Exactly one row is required. Both a missing setting and duplicates throw an exception
        // rather than falling back to a default.
        if (settings.size() != 1) {
            throw new SQLException("Only one " + settingName + " should be defined. " + settings + " entries found!");
        }

        SAMLSettings setting = settings.get(0);
        Logger.logTrace("The value for the SAML setting: " + settingName + "' is : '" + setting.getSettingValue() + "'");

        return setting.getSettingValue();
    }

    @Override
    public void save(
        BusinessObject oVo, Connection connection) throws SecSignerException, SQLException, LengthLimitException {
        // Saving goes through saveBo with the third argument false.
        saveBoFlagged(oVo, connection, false);
    }

    /**
     * Creates a new ValueObject with a given name
     *
     * @param name the setting's name
     * @return the new value object
     */
    public static SAMLSettings createNamedSetting(String name) {
        // Only the name is set. The org ID and value must be filled in by the caller before
        // saving.
        SAMLSettings result = new SAMLSettings();
        result.setSettingName(name);
        return result;
    }
}
