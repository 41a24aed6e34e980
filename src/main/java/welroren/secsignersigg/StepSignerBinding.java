/*
 * StepHolder that pairs an added step, kept in step2, with a step signer. Both are kept apart from
 * the inherited step and start as null.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflStepSigner;

public class StepSignerBinding extends StepHolder {
	public WorkflPfStep getAddedStep() {
		return step2;
	}

	public void setAddedStep(WorkflPfStep step2) {
		this.step2 = step2;
	}

	public WorkflStepSigner getSigner() {
		return signer;
	}

	public void setSigner(WorkflStepSigner signer) {
		this.signer = signer;
	}

	private WorkflPfStep step2;
	private WorkflStepSigner signer;
}
