/*
 * A WorkflowTask built from a portfolio, status and step label that always starts out disabled.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPortfolio;

public class PortfolioEntry extends WorkflowTask
{
	public PortfolioEntry(final WorkflPortfolio portfolio, final int status, final String stepActionLabel)
	{
		super(portfolio, status, stepActionLabel);
		this.enabled = false;
	}
}
