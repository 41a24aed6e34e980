/*
 * StepHolder that exposes a signer through a getter only.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflStepSigner;

public class SignerRef extends StepHolder {

	private WorkflStepSigner signer;

	public WorkflStepSigner getSigner() {
		return signer;
	}	
}
