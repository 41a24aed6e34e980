/*
 * StepHolder that pairs a deleted step with a step signer. The deleted step is kept in the step3
 * field, apart from the inherited step.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflStepSigner;

public class StepSignerAssignment extends StepHolder {
	private WorkflPfStep step3;

	public WorkflPfStep getDeletedStep() {
		return step3;
	}

	public void setDeletedStep(WorkflPfStep step3) {
		this.step3 = step3;
	}

	public WorkflStepSigner getSigner() {
		return signer;
	}

	public void setSigner(WorkflStepSigner signer) {
		this.signer = signer;
	}

	private WorkflStepSigner signer;
}
