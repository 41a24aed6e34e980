/*
 * Data access for request queue state objects; it only supplies new instances to BaseDao and
 * changes how they are saved.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignReqQState;

public class SecSignReqQStateDao extends BaseDao<SecSignReqQState> {

    public SecSignReqQStateDao(RequestContext context, DaoConfig session) {

        super(context, session);
    }

    @Override
    protected SecSignReqQState createBo() {

        return new SecSignReqQState();
    }

    @Override
    public void save(BusinessObject bo, Connection conn)
            throws SecSignerException, LengthLimitException, SQLException {

        // Always passes false to saveBoFlagged. SignUpInviteService instead passes the object's
        // isSingleKey() result.
        saveBoFlagged(bo, conn, false);
    }

}
