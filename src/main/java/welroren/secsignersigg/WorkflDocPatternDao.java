/*
 * DAO for WorkflDocPattern records, with a lookup by short name within a workflow context.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflDocPattern;

public class WorkflDocPatternDao extends BaseDao<WorkflDocPattern> {

	public WorkflDocPatternDao(RequestContext context, DaoConfig thread) {
		super(context, thread);
	}

	@Override
	protected WorkflDocPattern createBo() {
		return new WorkflDocPattern();
	}

	public WorkflDocPattern findPattern(String patternType, Long workflowId, Connection conn) {
		WorkflDocPattern pattern = new WorkflDocPattern();
		pattern.setWorkflowContextId(workflowId);
		pattern.setShortName(patternType);
		List<WorkflDocPattern> result;
		try {
			result = findByExample(pattern, conn);
		} catch (SQLException e) {
			return null;
		}

		// When there are several matches, the first element of the list is returned.
		if (!result.isEmpty()) {
			return result.get(0);
		}
		return null;
	}
}
