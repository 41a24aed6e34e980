/*
 * DAO for WorkflClosure records keyed by workflow id: deletion and lookup both build a pattern
 * object holding the workflow id and pass it to the inherited delete or findByExample. The plain
 * lookup delegates to the flag-filtered one with both flags null, so a single method builds every
 * lookup pattern.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflClosure;

public class WorkflClosureDao extends BaseDao<WorkflClosure> {

	private final static String MISSING_ID_ERROR_MESSAGE = "Cannot get entries from WorkflClosure. Workflow ID is null.";

	public WorkflClosureDao(RequestContext context, DaoConfig thread) {
		super(context, thread);
	}

	@Override
	protected WorkflClosure createBo() {
		return new WorkflClosure();
	}
	
	/**
	 * Deletes all closure entries of the given workflow
	 * 
	 * @param workflowId The workflow id
	 * @param conn An open SQL connection
	 * @return The number of deleted entries
	 * @throws SecSignerException
	 * @throws SQLException
	 */
	public long deleteByWorkflowId(Long workflowId, Connection conn) throws SecSignerException, SQLException {
			
		if (workflowId == null) {
			throw new SecSignerException("Cannot delete entries from WorkflClosure. Workflow ID is null.");
		}
			
		WorkflClosure e = new WorkflClosure();
		e.setWorkflowId(workflowId);
			
		long result = delete(e, conn);

		// The count from the inherited delete is written to the trace log and also returned to the
		// caller.
		Logger.logTrace("Deleted " + result + " entries from WorkflClosure");
		
		return result;
	}

	@NotNull
	public List<WorkflClosure> findByWorkflowId(Long workflowId, Connection conn) throws SecSignerException, SQLException {
		return findByWorkflowIdAndFlags(workflowId, null, null, conn);
	}

	@NotNull
	public List<WorkflClosure> findByWorkflowIdAndFlags(Long workflowId, Boolean sendWhenError, Boolean sendWhenRejected, Connection conn) throws SecSignerException, SQLException {
		if (workflowId == null) {
			throw new SecSignerException(MISSING_ID_ERROR_MESSAGE);
		}

		WorkflClosure e = new WorkflClosure();
		e.setWorkflowId(workflowId);
		// A null flag leaves that field unset so it does not narrow the query; for example (42,
		// true, null) sets only the workflow id and sendWhenError.
		if (sendWhenError != null) {
			e.setSendWhenError(sendWhenError);
		}

		if (sendWhenRejected != null) {
			e.setSendWhenRejected(sendWhenRejected);
		}

		return findByExample(e, conn);
	}

}
