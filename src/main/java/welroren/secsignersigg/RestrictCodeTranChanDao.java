/*
 * Gives base data access for RstrCodeTranChan records and overrides save so that every object is
 * stored through saveBoFlagged with the flag false.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.RstrCodeTranChan;

public class RestrictCodeTranChanDao extends BaseDao<RstrCodeTranChan> {
    public RestrictCodeTranChanDao(RequestContext ctx, DaoConfig thread) {
        super(ctx, thread);
    }

    @Override
    protected RstrCodeTranChan createBo() {
        return new RstrCodeTranChan();
    }

    @Override
    public void save(
        BusinessObject oVo, Connection connection) throws SecSignerException, LengthLimitException, SQLException {
        saveBoFlagged(oVo, connection, false);
    }

}
