/*
 * BasicTask flagged as a reminder, so isReminder is true and isNewTask is false.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

public class ReviewTask extends BasicTask
{
	public ReviewTask(WorkflStepSigner param, WorkflPortfolio pf)
	{
		super(param, pf, false, true, false);
	}
}
