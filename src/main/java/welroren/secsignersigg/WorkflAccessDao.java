/*
 * Handles workflow access rows. It sends every insert through the flagged save and works on the
 * rows for a given workflow id.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflAccess;

public class WorkflAccessDao extends BaseDao<WorkflAccess> {

	public WorkflAccessDao(RequestContext rc, DaoConfig s) {
		super(rc, s);
	}
	
	@Override
	protected WorkflAccess createBo() {
		return new WorkflAccess();
	}
	
	/**
	 * Overrides the inherited insert, so every insert on this DAO goes through saveBoFlagged with
	 * the flag set to false.
	 */
	@Override
	public void insert(BusinessObject bo, Connection conn) throws SecSignerException, LengthLimitException, SQLException {
		super.saveBoFlagged(bo, conn, false);
	}
	
	public void deleteByWorkflowId(Long workflowId, Connection conn) throws SecSignerException, SQLException {
		// A null workflow id is rejected, so no example with an empty key reaches the base call.
		if(workflowId==null) {
			throw new SecSignerException("Cannot delete entries from WorkflAccess. Workflow ID is null.");
		}
		WorkflAccess access = new WorkflAccess();
		access.setWorkflowId(workflowId);
		long count=this.insertBo(access, conn);
		Logger.logTrace("Deleted "+count+" entries from WorkflAccess");
	}
}
