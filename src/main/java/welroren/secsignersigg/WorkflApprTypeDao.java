/*
 * DAO for WorkflApprType records that also turns numeric approval types into readable log text;
 * inserts go through the base class's flagged save.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflApprType;

public class WorkflApprTypeDao extends BaseDao<WorkflApprType> {
	public WorkflApprTypeDao(RequestContext context, DaoConfig thread) {
		super(context, thread);
	}

	public static String describeApprovalType(int iType) {
		switch (iType) {
			case 1:
				return "Externally signed documents (" + iType + ")";

			case 2:
				return "Delegated new signer (" + iType + ")";

			case 3:
				return "Delivery of signed documents via postal service (" + iType + ")";

			case 4:
				return "Invalidation of document(s) (" + iType + ")";
		}

		// Any type outside 1 to 4 falls through to here, so for example 7 yields "unknown workflow
		// approval type (7)" instead of an exception.
		return "unknown workflow approval type (" + iType + ")";
	}

	@Override
	protected WorkflApprType createBo() {
		return new WorkflApprType();
	}
	
	

	@Override
	public void insert(BusinessObject bo, Connection conn) throws SecSignerException, LengthLimitException, SQLException {
		saveBoFlagged(bo, conn, false);
	}
}
