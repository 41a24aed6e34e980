package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfObserver;

/**
 * Data access for the observers of workflow portfolios: users and groups that may follow a
 * portfolio without signing it.
 */
public class WorkflPfObserverDao extends BaseDao<WorkflPfObserver> {

	public WorkflPfObserverDao(RequestContext context, DaoConfig daoConfig) {
		super(context, daoConfig);
	}

	@Override
	protected WorkflPfObserver createBo() {
		return new WorkflPfObserver();
	}

	/**
	 * @return the observers of the portfolio
	 */
	public List<WorkflPfObserver> getObserversByPortfolioId(Long portfolioId, Connection con) throws SQLException {
		WorkflPfObserver pattern = createBo();
		pattern.setPortfolioId3(portfolioId);
		return findByExample(pattern, con);
	}

	/**
	 * Removes all observers of the portfolio.
	 *
	 * @return the number of removed observers
	 */
	public long deleteByPortfolioId(Long portfolioId, Connection con) throws SecSignerException, SQLException {
		if (portfolioId == null)
			throw new SecSignerException("Cannot delete entries from WorkflPfObserver. Portfolio ID is null.");
		WorkflPfObserver pattern = createBo();
		pattern.setPortfolioId3(portfolioId);
		return getDbAdapter().deleteObject(pattern, getQualifiedTableName(pattern), pattern.defAttributes(), con);
	}

	/**
	 * Makes a signer an observer of the portfolio: its user, user group and generic user group,
	 * each of which may be null.
	 */
	public void setSignerAsObserver(WflPfStepSigner signer, Long portfolioId, Connection con) throws SecSignerException, SQLException {
		if (portfolioId == null)
			throw new SecSignerException("Cannot set signer as workflow portfolio observer. Portfolio ID is null.");
		if (signer == null)
			throw new SecSignerException("Cannot set signer as workflow portfolio observer. Signer is null.");
		WorkflPfObserver observer = createBo();
		observer.setPortfolioId3(portfolioId);
		observer.setUserId(signer.getUserIdId());
		observer.setPortfolioId(signer.getUserGroupId());
		observer.setOrgId(signer.getGenericUserGroupId());
		try {
			save(observer, con);
		} catch (BoException e) {
			throw new SecSignerException("Cannot set signer '" + signer + "' as observer of the workflow portfolio with ID '" + portfolioId + "'", e);
		}
	}
}
