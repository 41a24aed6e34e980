/*
 * Stores notes history records through the generic BaseDao, overriding single and batch inserts so
 * that both pass false to the base class helpers.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflNotesHistory;

public class NotesHistoryDao extends BaseDao<WorkflNotesHistory> {

    public NotesHistoryDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected WorkflNotesHistory createBo() {
        return new WorkflNotesHistory();
    }

    @Override
    public void save(BusinessObject bo, Connection conn) throws LengthLimitException, SecSignerException, SQLException {
        saveBoFlagged(bo, conn, false);
    }

    @Override
    public void insertBatchChunked(List<? extends BusinessObject> bos, boolean firstIsInsert, int batchSize, Connection conn) throws
            BoException, SecSignerException, SQLException {
        // The caller's arguments are passed on unchanged, with false as the final flag, the same
        // value save passes to saveBoFlagged.
        insertBatchChecked(bos, firstIsInsert, batchSize, conn, false);
    }
}
