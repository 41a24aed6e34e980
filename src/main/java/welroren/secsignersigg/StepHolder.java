/*
 * WorkflowTaskBase that holds one portfolio step. The other step holder classes in this package
 * extend it.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPfStep;

public class StepHolder extends WorkflowTaskBase {

	private WorkflPfStep step;
	
	public WorkflPfStep getStep() {
		return step;
	}
	public void setStep(WorkflPfStep step) {
		this.step = step;
	}
}
