package welroren.secsignersigg;

import java.util.List;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * The Class {@link WorkflowIdListTask} represents a task of the type 33 that holds a list of IDs.
 */
public class WorkflowIdListTask extends WorkflowTask {

	private List<Long> ids;

	/**
	* Instantiates a new workflow task
	* 
	* @param portfolio
	*            The portfolio of the task.
	* @param template
	*            The ready-to-use value of the task.
	* @param ids
	*            The IDs of the task.
	*/
	public WorkflowIdListTask(WorkflPortfolio portfolio, String template, List<Long> ids) {
		super(portfolio, 33, template);
		this.ids = ids;
	}

	/**
	 * Gets the ids.
	 *
	 * @return the ids
	 */
	public List<Long> getIds(){
		return ids;
	}

}
