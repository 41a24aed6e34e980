package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * The Class {@link WorkflowTask} is a task of a workflow portfolio with a type, a ready-to-use value and an optional label.
 */
public class WorkflowTask extends WorkflowTaskBase {

	/**
	 * Creates a new {@link WorkflowTask} with a type and a <code>null</code> ready-to-use value.
	 * 
	 * @param type
	 *            The type of the task as int.
	 * @return The task.
	 */
	public static WorkflowTask create(int type) {
		return create(/*portfolio=*/null, type, /*value=*/null);
	}

	/**
	 * Creates a new {@link WorkflowTask} with a portfolio and a type and a <code>null</code> ready-to-use value.
	 * 
	 * @param portfolio
	 *            The portfolio of the task.
	 * @param type
	 *            The type of the task as int.
	 * @return The task.
	 * @see #create(int)
	 */
	public static WorkflowTask create(WorkflPortfolio portfolio, int type) {
		return create(portfolio, type, /*value=*/null);
	}

	/**
	 * Creates a new {@link WorkflowTask} with a portfolio and a type and a ready-to-use value.
	 * 
	 * @param portfolio
	 *            The portfolio of the task.
	 * @param type
	 *            The type of the task as int.
	 * @param value
	 *            The ready-to-use value of the task.
	 * @return The task.
	 * @see #create(int)
	 */
	public static WorkflowTask create(WorkflPortfolio portfolio, int type, String value) {
		// Every factory method returns a plain enabled WorkflowTask and never a subclass.
		return new WorkflowTask(portfolio, type, value);
	}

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
	public WorkflowTask(WorkflPortfolio portfolio, int type, String value) {
		setPortfolio(portfolio);
		this.type = type;
		this.value = value;
		enabled = true;
	}

	public int getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Sets the value.
	 *
	 * @param value
	 *            The value to set.
	 */
	public void setValue(String value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}
	/**
	 * Sets the label.
	 *
	 * @param label
	 * 		  The label of the task.
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Checks if the task is enabled.
	 *
	 * @return Whether the task is enabled or not.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Checks the value of the task.
	 *
	 * @return Whether the value of the task is not empty.
	 */
	public boolean isBlank(){
		return StringUtil.isNotEmpty(this.value);
	}

	/** The type of the task. */
	private int type;

	/** The ready-to-use value. */
	private String value;

	/** The label. */
	private String label;

	/** The enabled. */
	protected boolean enabled;

	/**
	 * The display name of the documents that the task concerns; without one the portfolio's is recorded.
	 */
	private String documentDisplayName;

	public String getDocumentDisplayName() {
		return documentDisplayName;
	}

	public void setDocumentDisplayName(String documentDisplayName) {
		this.documentDisplayName = documentDisplayName;
	}
}
