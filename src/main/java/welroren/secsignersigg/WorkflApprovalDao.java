/*
 * DAO for WorkflApproval records that supplies new empty business objects to the base class and
 * routes inserts through the base class's flagged save with the flag false.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflApproval;

public class WorkflApprovalDao extends BaseDao<WorkflApproval> {

	public WorkflApprovalDao(RequestContext context, DaoConfig thread) {
		super(context, thread);
	}

	@Override
	protected WorkflApproval createBo() {
		return new WorkflApproval();
	}

	@Override
	public void insert(BusinessObject bo, Connection conn) throws SecSignerException, LengthLimitException, SQLException {
		saveBoFlagged(bo, conn, false);
	}

}
