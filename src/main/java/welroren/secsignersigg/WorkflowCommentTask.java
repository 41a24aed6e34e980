package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * The Class {@link WorkflowCommentTask} is a special case of the {@link WorkflowTask} class which represents a disabled task of the type 19.
 */
public class WorkflowCommentTask extends WorkflowTask {

	public WorkflowCommentTask(WorkflPortfolio portfolio, String text) {
		super(portfolio, 19, text);
		enabled = false;
	}

}
