package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflowObserver;

/**
 * Service for workflow observer rows.
 */
public class WorkflowObserverService extends BaseDao<WorkflowObserver> {
    /**
     * Create business logic for {@link WorkflowObserver} service.
     *
     * @param context The request context.
     * @param session The app server session.
     */
    public WorkflowObserverService(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected WorkflowObserver createBo() {
        return new WorkflowObserver();
    }

    @Override
    public void insert(BusinessObject object, Connection connection) throws SecSignerException, LengthLimitException, SQLException {
        if (object == null) {
            // A null object throws LengthLimitException, which saveObserver turns into
            // SecSignerException.
            throw new LengthLimitException(object);
        }

        saveBoFlagged(object, connection, false);
    }

    /**
     * Saves the given workflow observer entry in database. If a matching observer entry already exists, it is
     * deleted before the new entry is created.
     *
     * @param wflObserver to create
     * @throws SQLException       Query failed.
     * @throws SecSignerException Logical error.
     */
    public void saveObserver(@NotNull WorkflowObserver wflObserver, @NotNull Connection connection) throws SQLException, SecSignerException {
        // Counts stored rows that match on every attribute set on the given observer.
        long xxx = countBo(wflObserver, connection);
        // More than one match throws before any change, so duplicate rows are never silently
        // replaced.
        if (xxx > 1) {
            throw new SecSignerException("Cannot create or update template with ID " + wflObserver.getWorkflowId() + ":  found too many rows in database.");
        }

        if (xxx == 1) {
            // Exactly one match is removed first, so saving the same observer twice leaves a
            // single row.
            deleteObserver(wflObserver, connection);
        }
        try {
            insert(wflObserver, connection);
        } catch (LengthLimitException e) {
            throw new SecSignerException("Cannot create WorkflowObserver entry for template with ID " + wflObserver.getWorkflowId() + ":  " + e.getMessage());
        }
    }

    /**
     * Deletes all user ids and user groups defined for an observer.
     *
     * @param workflowId  workflow ID
     * @param connection db connection
     * @return deleted observers count
     * @throws SecSignerException DB query failed.
     * @throws SQLException       DB query failed.
     */
    public long deleteByWorkflowId(@NotNull Long workflowId, @NotNull Connection connection) throws SecSignerException, SQLException {
        // Only the workflow ID is set, so all observer rows of that workflow match, whatever their
        // user or group.
        WorkflowObserver qbe = new WorkflowObserver();
        qbe.setWorkflowId(workflowId);

        long deleted = insertBo(qbe, connection);
        Logger.logTrace("Deleted " + deleted + " entries from WorkflowObserver for workflowID " + workflowId + ".");
        return deleted;
    }

    /**
     * Deletes the user id and user group of given workflow observer from database.
     *
     * @param wflObserver observer to delete
     * @throws SecSignerException DB query failed.
     * @throws SQLException       DB query failed.
     */
    public void deleteObserver(@NotNull WorkflowObserver wflObserver, @NotNull Connection connection) throws SecSignerException, SQLException {
        // Matches on all attributes set on the observer, so an observer with only a workflow ID
        // matches every row of that workflow.
        insertBo(wflObserver, connection);
        Logger.logTrace("Deleted WorkflowObserver with workflowID " + wflObserver.getWorkflowId() + " from table WorkflowObserver for userIDID " + wflObserver.getUserId() + " and userGroupID " + wflObserver.getUserGroupId());
    }
}
