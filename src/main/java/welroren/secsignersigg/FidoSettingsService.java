package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.FidoSettings;

/**
 * Service for per-org FIDO settings. At most one row is allowed per org.
 */
public class FidoSettingsService extends BaseDao<FidoSettings> {

    public FidoSettingsService(RequestContext aContext, DaoConfig session) {
        super(aContext, session);
    }

    @Override
    protected FidoSettings createBo() {
        return new FidoSettings();
    }

    /**
     * Get a fido settings object for a specified org. The settings do not have to exist! if the orgid cannot be found,
     * a new fido settings object will be returned with default settings.
     * @param aOrgId orgid for which settings should be returned. Must not be null!
     * @param aConnection db connection
     * @return either a fido settings object stored in the database. If nothing was stored before, a object with default values is returned.
     * @throws SecSignerException if orgid is null or more than 1 object with the orgid can be found.
     * @throws SQLException on database problems.
     */
    public FidoSettings getSettingsForOrg(Long aOrgId, Connection aConnection) throws SecSignerException, SQLException {
        if (aOrgId == null) {
            throw new SecSignerException("Cannot get fido settings for an orgid because orgid is null!");
        }

        FidoSettings fidoSetting = new FidoSettings();
        fidoSetting.setOrgId(aOrgId);
        List<FidoSettings> resultList = findByExample(fidoSetting, aConnection);
        if (resultList.isEmpty()) {
            // A missing row gives in-memory defaults, which are not stored. Callers always get a
            // settings object.
            return createDefaultSettings(aOrgId);

        } else if (resultList.size() > 1) {
            // More than one row per org breaks the one-row rule and is reported, not resolved.
            throw new SecSignerException("Found " + resultList.size() + " entries in FidoSettings for orgid '" + aOrgId + "'. Must be exactly 1!");
        }

        return resultList.get(0);
    }

    @Override
    public void save(BusinessObject aBo, Connection aConnection) throws SecSignerException, LengthLimitException, SQLException {
        boolean ignoreUniqueConstraint=false;
        super.save(aBo, aConnection, ignoreUniqueConstraint);
    }

    /**
     * Saves fido settings. Creates a new entry in the database, if nothing is stored by now, or updates the database, if settings such settings are stored for the same orgId.
     * @param aFidoSettings the object which might be updated or created.
     * @param aConnection db connection
     * @throws SecSignerException if the orgId is null.
     * @throws SQLException on database problems
     */
    public void saveSettings(FidoSettings aFidoSettings, Connection aConnection) throws SecSignerException, SQLException, LengthLimitException, BoException {
        if (aFidoSettings.getOrgId() == null) {
            throw new SecSignerException("Cannot update fido settings for an orgid because orgid is null!");
        }
        // Holds only the org ID. It is used both as the search filter and then as the old object
        // in update below.
        FidoSettings fidoSettings = new FidoSettings();
        fidoSettings.setOrgId(aFidoSettings.getOrgId());
        List<FidoSettings> resultList = findByExample(fidoSettings, aConnection);

        if (resultList.isEmpty()) {
            save(aFidoSettings, aConnection);
        } else {
            // The argument order passes aFidoSettings as the old object and the org-only filter as
            // the new one, which is the opposite of update(old, new).
            update(aFidoSettings, fidoSettings, aConnection);
        }
    }

    /**
     * creates the default settings.
     * @param aOrgId the organisationid for which the settings should be used.
     * @return default settings
     */
    private static FidoSettings createDefaultSettings(final Long aOrgId) {
        FidoSettings fidoSettings = new FidoSettings();
        fidoSettings.setOrgId(aOrgId);
        // Default registration timeout and thread sleep are both 600 in the units used by the
        // settings. A metadata update interval of 0 is the default.
        fidoSettings.setRegTimeout(600l);
        fidoSettings.setThreadSleep(600l);
        fidoSettings.setMdUpdateInterval(0l);
        fidoSettings.setAllowEd25519(false);
        // The defaults allow every attestation type, with direct conveyance and no metadata or
        // certification requirement.
        fidoSettings.setAttConveyancePref(AttestationConveyancePreference.DIRECT.getValue());
        fidoSettings.setAllowAttTypeNone(true);
        fidoSettings.setAllowAttTypeBasic(true);
        fidoSettings.setAllowAttTypeAttCa(true);
        fidoSettings.setAllowAttTypeSelf(true);
        fidoSettings.setAllowAttTypeAnnCa(true);
        fidoSettings.setOnlyDevicesWithMD(false);
        fidoSettings.setOnlyFidoCertified(false);
        return fidoSettings;
    }

}
