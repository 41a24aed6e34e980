package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * The Class WorkflowLabeledTask represents a task that also keeps its text.
 * This kind of task is always disabled.
 */
public class WorkflowLabeledTask extends WorkflowTask {

	/**
	* Instantiates a new workflow task
	* 
	* @param portfolio
	*            The portfolio of the task.
	* @param type
	*            The type of the task as an integer.
	* @param text
	*            The ready-to-use value of the task.
	*/
	public WorkflowLabeledTask(WorkflPortfolio portfolio, int type, String text) {
		super(portfolio, type, text);
		// The text is also stored as the value, so it is held twice; the private copy has no
		// getter.
		enabled = false;
		this.text = text;
	}

	/**
	 * The text of the label.
	 */
	private String text;

}
