package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * The Class {@link WorkflowPlainTask} represents a plain {@link WorkflowTask}.
 */
public class WorkflowPlainTask extends WorkflowTask {

	/**
	 * Instantiates a new workflow task
	 * 
	 * @param portfolio
	 *            The portfolio of the task.
	 * @param type
	 *            The type of the task as an integer.
	 * @param value
	 *            The ready-to-use value of the task.
	 */
	public WorkflowPlainTask(WorkflPortfolio portfolio, int type, String value) {
		super(portfolio, type, value);
	}

}
