/*
 * Gives base data access for RstrMailSendSett records and overrides save so that every object is
 * stored through saveBoFlagged with the flag set to false.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.RstrMailSendSett;

public class RestrictMailSendSettingsDao extends BaseDao<RstrMailSendSett> {

    @Override
    protected RstrMailSendSett createBo() {
        return new RstrMailSendSett();
    }

    public RestrictMailSendSettingsDao(RequestContext ctx, DaoConfig thread) {
        super(ctx, thread);
    }


    @Override
    public void save(
        BusinessObject oVo, Connection connection) throws SecSignerException, LengthLimitException, SQLException {
        saveBoFlagged(oVo, connection, false);
    }

}
