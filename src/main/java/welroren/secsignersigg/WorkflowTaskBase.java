package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * The Class {@link WorkflowTaskBase} is the base class for tasks that holds their portfolio.
 */
public class WorkflowTaskBase {

	public WorkflPortfolio getPortfolio() {
		return portfolio;
	}

	/**
	 * Sets the portfolio.
	 *
	 * @param portfolio
	 *            The portfolio to set.
	 */
	public void setPortfolio(WorkflPortfolio portfolio) {
		this.portfolio = portfolio;
	}

	/** The portfolio. */
	private WorkflPortfolio portfolio;

}
