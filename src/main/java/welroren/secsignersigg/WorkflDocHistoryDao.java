package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflDocHistory;

public class WorkflDocHistoryDao extends BaseDao<WorkflDocHistory> {

	public WorkflDocHistoryDao(RequestContext context, DaoConfig thread) {
		super(context, thread);
	}

	@Override
	protected WorkflDocHistory createBo() {
		return new WorkflDocHistory();
	}

	/**
	 * Retrieves the Workflow document history
	 * 
	 * @param workflowHistoryIds The workflow history ids
	 * @param conn An open SQL connection
	 * @return The found Workflow document history entries. Check {@link WorkflDocHistory} for details
	 * @throws SecSignerException
	 * @throws SQLException
	 */
	@NotNull
	public List<WorkflDocHistory> findByHistoryIds(List<Long> workflowHistoryIds, Connection conn) throws SecSignerException, SQLException {
		// Null or empty input throws, so an empty list never turns into an unrestricted query.
		if (CollectionUtils.isEmpty(workflowHistoryIds)) {
			throw new SecSignerException("Cannot get workflow document history entries for history id. History id list is null or empty.");
		}

		WorkflDocHistory e = new WorkflDocHistory();
		// A single id uses plain field matching; several ids go through an addCondition with
		// operator code 12.
		if (workflowHistoryIds.size() == 1) {
			e.setWorkflowHistoryId(workflowHistoryIds.get(0));
		} else {
			try {
				e.addCondition("workflowHistoryId", 12, workflowHistoryIds);
			} catch (BoException e1) {
				throw new SecSignerException("Cannot set QBE pattern for workflowHistoryId in WorkflDocHistory: " + e1.getMessage(), e1);
			}
		}

		return findByExample(e, conn);
	}

}
