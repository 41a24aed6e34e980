package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflDocAccess;

public class WorkflDocAccessDao extends BaseDao<WorkflDocAccess> {

	public WorkflDocAccessDao(RequestContext context, DaoConfig thread) {
		super(context, thread);
	}

	@Override
	protected WorkflDocAccess createBo() {
		return new WorkflDocAccess();
	}

	@Override
	public void insert(BusinessObject bo, Connection conn) throws SecSignerException, LengthLimitException, SQLException {
		saveBoFlagged(bo, conn, false);
	}

	/**
	 * Inserts or updates a Doc access entry for the given workflow step id and the given template document id
	 * 
	 * @param workflowStepId The workflow step id
	 * @param templateDocId The template document id
	 * @param docAccess True if the workflow step can view the given document
	 * @param docSign True if the workflow step can sign the given document
	 * @param conn An open SQL connection
	 * @return the inserted/updated doc access entry, or null if both flags are null
	 * @throws SecSignerException
	 * @throws SQLException
	 */
	public WorkflDocAccess saveDocAccess(Long workflowStepId, Long templateDocId, Boolean docAccess, Boolean docSign, Connection conn) throws SecSignerException, SQLException {

		// Returns before the id checks, so a call with both flags null never fails, even with null
		// ids.
		if (docAccess == null && docSign == null) {
			return null;
		}

		if (workflowStepId == null) {
			throw new SecSignerException("Cannot set workflow doc access entry. Workflow step id is null.");
		}
		if (templateDocId == null) {
			throw new SecSignerException("Cannot set workflow doc access entry. Template document id is null.");
		}

		WorkflDocAccess pattern = new WorkflDocAccess();
		pattern.setWorkflDocTmplId(templateDocId);
		pattern.setWorkflowStepId(workflowStepId);
		long result = countBo(pattern, conn);

		// More than one row for the step and template pair is treated as corrupt data and aborts.
		if (result > 1L) {
			throw new SecSignerException("Cannot set workflow doc access. Found " + result + " entries for workflow step id '" + workflowStepId + " and template document id " + templateDocId
					+ ". Must exactly 1!");
		}

		if (result == 1L) {
			// A fresh pattern holds only the two keys; the values object carries only the flags,
			// so null flags are passed to update as they stand.
			WorkflDocAccess pattern2 = new WorkflDocAccess();
			pattern2.setWorkflDocTmplId(templateDocId);
			pattern2.setWorkflowStepId(workflowStepId);
			WorkflDocAccess values = new WorkflDocAccess();
			values.setWorkflowDocAccess(docAccess);
			values.setWorkflowDocSign(docSign);
			try {
				update(values, pattern2, conn);
			} catch (BoException e) {
				throw new SecSignerException("Cannot update workflow doc access entry in table WorkflDocAccess: " + e.getMessage(), e);
			}
			// The returned object is the values bo with its keys filled in after the update. It
			// holds only the given fields, not the full stored row.
			WorkflDocAccess updatedAccess = values;
			values.setWorkflDocTmplId(templateDocId);
			values.setWorkflowStepId(workflowStepId);
			return updatedAccess;
		} else {
			WorkflDocAccess access = new WorkflDocAccess();
			access.setWorkflDocTmplId(templateDocId);
			access.setWorkflowStepId(workflowStepId);
			access.setWorkflowDocAccess(docAccess);
			access.setWorkflowDocSign(docSign);

			try {
				insert(access, conn);
				return access;
			} catch (BoException e) {
				throw new SecSignerException("Cannot insert workflow doc access entry in table WorkflDocAccess: " + e.getMessage(), e);
			}
		}
	}

}
