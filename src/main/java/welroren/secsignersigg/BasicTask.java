package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

public class BasicTask extends Notification2{
	
	public BasicTask(WorkflStepSigner param1, WorkflPortfolio param2)
	{
		// Plain notification, built without a step holder and with all flags false.
		super(param1, param2, false, false, false);
	}
}
