package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;

import welroren.workflow.bo.WorkflPfStep;

/**
 * Data access for the steps of workflow portfolios.
 */
public class PortfolioStepDao extends BaseDao<WorkflPfStep> {

	public PortfolioStepDao(RequestContext context, DaoConfig daoConfig) {
		super(context, daoConfig);
	}

	@Override
	protected WorkflPfStep createBo() {
		return new WorkflPfStep();
	}

	/**
	 * @return the steps of the portfolio in the order of their workflow index
	 */
	public List<WorkflPfStep> findByPortfolio(Long portfolioId, Connection con) throws SQLException {
		WorkflPfStep pattern = new WorkflPfStep();
		pattern.setPortfolioId(portfolioId);
		List<WorkflPfStep> steps = findByExample(pattern, con);
		// Steps without a workflow index go last. List.sort is stable, so steps with equal indices
		// keep the order findByExample returned.
		steps.sort(Comparator.comparing(WorkflPfStep::getWorkflowIndex2, Comparator.nullsLast(Comparator.naturalOrder())));
		return steps;
	}

	/**
	 * Writes the attributes that are set in update to the steps that match where.
	 *
	 * @return the number of changed steps
	 */
	public long updateStep(WorkflPfStep update, WorkflPfStep where, Connection con)
			throws SQLException, SecSignerException {
		String[] attributes = update.defAttributes();
		return getDbAdapter().updateKeyedObject(update, where, getQualifiedTableName(update), attributes, attributes, null, null,
				con);
	}

	/**
	 * Marks the step as processed by the given user or signer.
	 */
	public void markProcessed(Long stepId, Long processedBy, Connection con) throws SQLException, SecSignerException {
		WorkflPfStep step = createBo();
		DbOperations db = getDbAdapter();
		// Table and column names go through the adapter's quoting; the values are bound as
		// parameters.
		String sql = "UPDATE " + db.quoteName(getQualifiedTableName(step)) + " SET " + db.quoteName("processed") + " = ?, "
				+ db.quoteName("processedBy") + " = ? WHERE " + db.quoteName(step.getIdName()) + " = ?";
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setInt(1, 1);
			ps.setObject(2, processedBy);
			ps.setObject(3, stepId);
			// Zero rows, as for an unknown ID, and more than one row both throw; nothing is rolled
			// back here.
			if (ps.executeUpdate() != 1)
				throw new SecSignerException("No workflow portfolio step with ID " + stepId + " to mark as processed.");
		}
	}
}
