package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflowManager;

/**
 * Service for workflow manager rows.
 */
public class WorkflowManagerService extends BaseDao<WorkflowManager> {
    /**
     * Create business logic for {@link WorkflowManager} service.
     *
     * @param context The request context.
     * @param session The app server session.
     */
    public WorkflowManagerService(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected WorkflowManager createBo() {
        return new WorkflowManager();
    }

    @Override
    public void insert(BusinessObject object, Connection connection) throws SecSignerException, LengthLimitException, SQLException {
        // The false flag is passed to insertOrUpdate for every insert through this service.
        saveBoFlagged(object, connection, false);
    }

    /**
     * Delete workflow manager entry for the given workflow.
     *
     * @param wflId workflow ID
     * @return number of deleted entries
     * @throws SecSignerException Operation failed.
     */
    public long deleteByWorkflowId(Long wflId, Connection connection) throws SecSignerException, SQLException {
        if (wflId == null) {
            throw new SecSignerException("Cannot delete entries from WorkflowManager. Workflow ID is null.");
        }

        WorkflowManager wfm = new WorkflowManager();
        wfm.setWorkflowId(wflId);

        // The pattern matches on workflow ID only, so every manager entry of that workflow is
        // affected.
        long numRowsDeleted = insertBo(wfm, connection);

        Logger.logTrace("Deleted " + numRowsDeleted + " entries from WorkflowManager");
        return numRowsDeleted;
    }
}
