/*
 * Data access for workflow e-mail history entries, whose saveHistory turns any failure of the base
 * save into one SecSignerException carrying the original as its cause.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WflEmailHistory;

public class WflEmailHistoryDao extends BaseDao<WflEmailHistory> {
    public WflEmailHistoryDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    public WflEmailHistoryDao(RequestContext rq) {
        // The session is passed as null; how that is handled is decided in the base class.
        this(rq, null);
    }

    @Override
    protected WflEmailHistory createBo() {
        return new WflEmailHistory();
    }

    public void saveHistory(WflEmailHistory history, Connection conn) throws SecSignerException {
        try {
            save(history, conn);
        } catch (SecSignerException | SQLException | BoException e) {
            throw new SecSignerException("Cannot insert workflow mail history entry", e);
        }
    }
}
