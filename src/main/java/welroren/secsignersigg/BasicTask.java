package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * A task of a workflow signer that the signer is mailed about: a new sign task, or, in the
 * subclasses, a delegation, a reminder or an edited workflow.
 */
public class BasicTask extends WorkflowTaskBase {

	private final WorkflStepSigner signer;

	private final StepHolder stepHolder;

	private final boolean delegation;

	private final boolean reminder;

	private final boolean edited;
	
	public BasicTask(WorkflStepSigner param1, WorkflPortfolio param2)
	{
		// Plain notification, built without a step holder and with all flags false.
		this(param1, param2, false, false, false);
	}

	protected BasicTask(WorkflStepSigner signer, WorkflPortfolio portfolio, boolean delegation, boolean reminder, boolean edited)
	{
		this(signer, portfolio, null, delegation, reminder, edited);
	}

	protected BasicTask(WorkflStepSigner signer, WorkflPortfolio portfolio, StepHolder stepHolder, boolean delegation, boolean reminder, boolean edited)
	{
		this.signer = signer;
		this.stepHolder = stepHolder;
		this.delegation = delegation;
		this.reminder = reminder;
		this.edited = edited;
		setPortfolio(portfolio);
	}

	public WorkflStepSigner getSigner() {
		return signer;
	}

	public StepHolder getStepHolder() {
		return stepHolder;
	}

	public boolean isDelegation() {
		return delegation;
	}

	public boolean isReminder() {
		return reminder;
	}

	public boolean isEdited() {
		return edited;
	}

	/**
	 * A new sign task is neither a delegation, nor a reminder, nor an edited workflow.
	 */
	public boolean isNewTask() {
		return !delegation && !reminder && !edited;
	}
}
