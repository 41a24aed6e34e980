package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;

import welroren.workflow.bo.WorkflPfRefuse;

/**
 * Data access for the refusal records of workflow portfolios: which portfolio was refused, the
 * portfolio that replaces it, and the refused document, page and reason.
 */
public class WorkflPfRefuseDao extends BaseDao<WorkflPfRefuse> {

	public WorkflPfRefuseDao(RequestContext context, DaoConfig daoConfig) {
		super(context, daoConfig);
	}

	@Override
	protected WorkflPfRefuse createBo() {
		return new WorkflPfRefuse();
	}

	/**
	 * @return the latest refusal of the refused portfolio, or null
	 */
	public WorkflPfRefuse getLatestByOldPortfolioId(Long portfolioId, Connection con) throws SQLException {
		WorkflPfRefuse pattern = new WorkflPfRefuse();
		pattern.setOldPortfolioId(portfolioId);
		return latest(findByExample(pattern, con));
	}

	/**
	 * @return the latest refusal that the portfolio replaces, or null
	 */
	public WorkflPfRefuse getLatestByNewPortfolioId(Long portfolioId, Connection con) throws SQLException {
		WorkflPfRefuse pattern = new WorkflPfRefuse();
		pattern.setNewPortfolioId(portfolioId);
		return latest(findByExample(pattern, con));
	}

	/**
	 * @param byOldPortfolio whether the portfolio is the refused one or the one that replaces it
	 * @return the latest refusal of the portfolio, or null
	 */
	public WorkflPfRefuse getByPortfolioId(Long portfolioId, boolean byOldPortfolio, Connection con)
			throws SQLException {
		return byOldPortfolio ? getLatestByOldPortfolioId(portfolioId, con)
				: getLatestByNewPortfolioId(portfolioId, con);
	}

	/**
	 * Writes all attributes of the refusal to the row with the given id.
	 */
	public void updateRefuseById(WorkflPfRefuse refuse, Long id, Connection con)
			throws BoException, SecSignerException, SQLException {
		refuse.setId(id);
		getDbAdapter().updateObject(refuse, getQualifiedTableName(refuse), refuse.defAttributes(), refuse.defAttributes(), con);
	}

	private static WorkflPfRefuse latest(List<WorkflPfRefuse> refusals) {
		return refusals.stream().filter(r -> r.getId() != null).max(Comparator.comparing(WorkflPfRefuse::getId))
				.orElse(null);
	}
}
