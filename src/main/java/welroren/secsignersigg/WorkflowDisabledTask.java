package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * The Class {@link WorkflowDisabledTask} is a special case of the {@link WorkflowTask} class which represents a disabled task.
 */
public class WorkflowDisabledTask extends WorkflowTask {

	public WorkflowDisabledTask(WorkflPortfolio portfolio, int type, String value) {
		super(portfolio, type, value);
		enabled = false;
	}

}
