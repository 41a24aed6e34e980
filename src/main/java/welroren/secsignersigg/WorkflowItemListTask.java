package welroren.secsignersigg;

import java.util.List;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * The Class {@link WorkflowItemListTask} represents a task of the type 42.
 * This task represents a collection of items of the type {@link DocumentTemplate}.
 */
public class WorkflowItemListTask extends WorkflowTask {

	private List<? extends DocumentTemplate> items;

	/**
	* Instantiates a new workflow task
	* 
	* @param portfolio
	*            The portfolio of the task.
	* @param items
	*            The items of the task.
	*/
	public WorkflowItemListTask(WorkflPortfolio portfolio, List<? extends DocumentTemplate> items) {
		super(portfolio, 42, null);
		this.items = items;
	}

	/**
	 * Gets the items.
	 *
	 * @return the items
	 */
	public List<? extends DocumentTemplate> getItems(){
		return items;
	}

}
