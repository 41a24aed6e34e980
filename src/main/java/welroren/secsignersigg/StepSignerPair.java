/*
 * StepHolder that holds a current and a next signer, apart from the inherited step.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflStepSigner;

public class StepSignerPair extends StepHolder {

	private WorkflStepSigner currentSigner;
	private WorkflStepSigner nextSigner;
	
	public WorkflStepSigner getCurrentSigner() {
		return currentSigner;
	}
	/**
	 * The setters take the WflPfStepSigner subtype while the getters return WorkflStepSigner, so a
	 * value read back has a broader type than the one stored.
	 */
	public void setCurrentSigner(WflPfStepSigner currentSigner) {
		this.currentSigner = currentSigner;
	}
	public WorkflStepSigner getNextSigner() {
		return nextSigner;
	}
	public void setNextSigner(WflPfStepSigner nextSigner) {
		this.nextSigner = nextSigner;
	}
}
