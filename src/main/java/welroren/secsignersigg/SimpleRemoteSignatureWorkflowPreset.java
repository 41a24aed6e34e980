/*
 * Workflow preset whose defaults enable bulk signing on the depending preset and then apply the
 * SIMPLE_REMOTE_SIGNATURE action type through the inherited applyActionType.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class SimpleRemoteSignatureWorkflowPreset extends StandardPreset {
	
	//******************
	//Public Constructor
	//******************
	
	public SimpleRemoteSignatureWorkflowPreset() {
		super("SimpleRemoteSignatureWorkflowPreset", "89000015", "", "82000004");
	}
	
	@Override
	public void applyDefaults(WorkflowConf baseWorkflowConf,
			WorkflowPreset dependingWorkflowPreset, boolean doNotOverwriteExisting) {
		// Bulk signing is set unconditionally; doNotOverwriteExisting only reaches
		// applyActionType.
		dependingWorkflowPreset.setAllowBulkSign(Boolean.TRUE);
		applyActionType(baseWorkflowConf, dependingWorkflowPreset, doNotOverwriteExisting, WorkflActionType.Type.SIMPLE_REMOTE_SIGNATURE);
	}
}
