package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * The Class {@link WorkflowNoteTask} is a {@link WorkflowTask} of the type 4 with a text.
 */
public class WorkflowNoteTask extends WorkflowTask {

	public WorkflowNoteTask(WorkflPortfolio portfolio, String text) {
		super(portfolio, 4, text);
	}

}
