/*
 * Treats push notification settings as one record per org. Reads return the stored record, or an
 * unsaved default that holds only the org ID. Saves insert when the org has no record and
 * otherwise update the rows matched by org ID. Both paths reject a null org ID first.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.PushNotiSettings;

public class PushNotiSettingsDao extends BaseDao<PushNotiSettings> {

    @Override
    protected PushNotiSettings createBo() {
        return new PushNotiSettings();
    }

    public PushNotiSettingsDao(RequestContext ctx, DaoConfig thread) {
        super(ctx, thread);
    }

    public PushNotiSettings getSettingsForOrg(Long orgId, Connection connection) throws SecSignerException, SQLException {
        if (orgId == null) {
            throw new SecSignerException(
                "Cannot get push notification settings. OrgID is null.");
        }
        PushNotiSettings template = new PushNotiSettings();
        template.setOrgId(orgId);

        List<PushNotiSettings> settings = findByExample(template, connection);
        // The default returned when no row exists is never written to the database here.
        if (settings.isEmpty()) {
            return createDefaultSettings(orgId);
        } else if (settings.size() != 1) {
            // More than one row for the org is an IllegalStateException, unlike the
            // SecSignerException used for a null org ID.
            throw new IllegalStateException("There are " + settings.size() + " push notification settings in the db");
        } else {
            return settings.get(0);
        }
    }

    public void saveForOrg(PushNotiSettings vo, Long orgId, Connection connection) throws SecSignerException, SQLException, BoException {
        if (orgId == null) {
            throw new SecSignerException(
                "Cannot set push notification settings. OrgID is null.");
        }
        // Overwrites any org ID already on the passed object, so the record is stored under the
        // given org.
        vo.setOrgId(orgId);

        PushNotiSettings template = new PushNotiSettings();
        template.setOrgId(orgId);
        List<PushNotiSettings> all = findByExample(template, connection);
        // No row for the org means insert; otherwise the passed values update the rows that match
        // the org ID.
        if (all.isEmpty()) {
            saveBoFlagged(vo, connection, false);
        } else {
            update(vo, template, connection);
        }
    }

    private static PushNotiSettings createDefaultSettings(Long orgId) {
        PushNotiSettings tmp = new PushNotiSettings();
        tmp.setOrgId(orgId);

        return tmp;
    }
}
