/*
 * DAO for WorkflAdmin records: it builds empty business objects for the base class, saves inserts
 * through the base class's flagged save, and removes all entries of one workflow by building a
 * pattern that holds only the workflow id.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflAdmin;

public class WorkflAdminDao extends BaseDao<WorkflAdmin> {
	public WorkflAdminDao(RequestContext context, DaoConfig thread) {
		super(context, thread);
	}

	@Override
	protected WorkflAdmin createBo() {
		return new WorkflAdmin();
	}

	@Override
	public void insert(BusinessObject bo, Connection conn) throws SecSignerException, LengthLimitException, SQLException {
		saveBoFlagged(bo, conn, false);
	}

	/**
	 * Deletes all matching {@link WorkflAdmin} entities for a workflow
	 * 
	 * @param workflowId The Workflow id
	 * @throws SecSignerException
	 * @throws SQLException
	 */
	public void deleteByWorkflowId(Long workflowId, Connection connection) throws SecSignerException, SQLException {

		// A null id is rejected before any database call, so the pattern below always carries a
		// workflow id.
		if (workflowId == null) {
			throw new SecSignerException("Cannot delete entries from WorkflAdmin. Workflow ID is null.");
		}

		WorkflAdmin workflAdminPattern = new WorkflAdmin();
		workflAdminPattern.setWorkflowId(workflowId);

		long result = delete(workflAdminPattern, connection);

		Logger.logTrace("Deleted " + result + " entries from WorkflAdmin");
	}
}
