/*
 * Data access for AlertAdmin records: createBo supplies the empty instance the inherited BaseDao
 * methods fill, and getAlertAdmin reads a single record by id through getById.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.AlertAdmin;

/**
 * Business Logic for class AlertAdmin.
 *
 */
public class AlertAdminBl extends BaseDao<AlertAdmin> {

    public AlertAdminBl(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected AlertAdmin createBo() {
        return new AlertAdmin();
    }

    public AlertAdmin getAlertAdmin(Long id, Connection con) throws SQLException, SecSignerException {
        return getById(id, con);
    }
}
