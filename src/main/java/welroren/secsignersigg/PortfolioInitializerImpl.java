package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;

@ServiceComponent
public class PortfolioInitializerImpl implements PortfolioInitializer {

	@InjectDependency
	private RequestContext services;

	@InjectDependency
	private Connection connection;

	@InjectDependency
	private WorkflowConfProvider confProvider;

	@InjectDependency
	private ServerSession context;

	/**
	 * Copies the given portfolio, sets state, status category, modification date and
	 * creator of the copy and creates the protocol builder for it.
	 *
	 * @param portfolio       Portfolio to copy.
	 * @param modificationTime Time to set as modification date of the copy.
	 * @return protocol builder of the copied portfolio
	 * @throws SecSignerException If a non-DB error occurs.
	 * @throws SQLException       If a database error occurs.
	 */
	@Override
	public WorkflowProtocolBuilder initialize(final WorkflPortfolio portfolio,
											  final Date modificationTime)
		throws SecSignerException, SQLException {
		final WorkflPortfolioJob jobDao = BlFactory.getInstance(WorkflPortfolioJob.class);
		// The changes below are made to the copy, and the given portfolio keeps its state.
		final WorkflPortfolio currentPortfolio = jobDao.copyBo(portfolio);
		// The state and the status category are derived from the same constant; change both
		// together so they stay consistent.
		currentPortfolio.setPortfolioState(33);
		final int statusCategory = WorkflPfStatusDao.toStatusCategory(33);
		currentPortfolio.setWorkflPfStatusId(statusCategory);
		currentPortfolio.setDateChanged(modificationTime);
		// The creator of the copy is the current session user, not the creator of the source.
		currentPortfolio.setCreatedBy(this.context.getUserIdValue());
		final WorkflProtConf protConf = getProtConf();
		// The builder uses the configuration of the session organization, not necessarily that of
		// the portfolio.
		return new WorkflowProtocolBuilder(
			currentPortfolio,
			this.confProvider.getWorkflowConf(context.getOrgId()),
			protConf,
			this.services,
			this.connection);
	}

	/**
	 * Reads the protocol configuration of the session organization on every call; nothing is
	 * cached here.
	 */
	public WorkflProtConf getProtConf() throws SecSignerException, SQLException {
		return WorkflProtConfService.getProtConf(context.getOrgId(), connection);
	}
}
