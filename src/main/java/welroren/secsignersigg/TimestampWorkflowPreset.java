/*
 * Workflow preset whose defaults apply the TIMESTAMP action type through the inherited
 * applyActionType, passing doNotOverwriteExisting along, and leave the depending preset's
 * bulk-sign setting untouched.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class TimestampWorkflowPreset extends StandardPreset {
	
	//******************
	//Public Constructor
	//******************
	
	public TimestampWorkflowPreset() {
		super("TimestampWorkflowPreset", "89000016", "", "82000008");
	}
	
	@Override
	public void applyDefaults(WorkflowConf baseWorkflowConf,
			WorkflowPreset dependingWorkflowPreset, boolean doNotOverwriteExisting) {
		applyActionType(baseWorkflowConf, dependingWorkflowPreset, doNotOverwriteExisting, WorkflActionType.Type.TIMESTAMP);
	}
}
