/*
 * StepHolder that holds a current and a next portfolio step. Both are kept apart from the
 * inherited step, and each is read and set through its own accessors.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPfStep;

public class StepPair extends StepHolder {
	private WorkflPfStep currentStep;
	private WorkflPfStep nextStep;

	public WorkflPfStep getCurrentStep() {
		return currentStep;
	}

	public void setCurrentStep(WorkflPfStep currentStep) {
		this.currentStep = currentStep;
	}

	public WorkflPfStep getNextStep() {
		return nextStep;
	}

	public void setNextStep(WorkflPfStep nextStep) {
		this.nextStep = nextStep;
	}
}
