/*
 * BasicTask with a step holder flagged as edited, so isEdited is true and isNewTask is false.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

public class SignatureTaskWithFlag extends BasicTask {
	
	public SignatureTaskWithFlag(WorkflStepSigner signerParam, WorkflPortfolio pf, StepHolder names) {
		super(signerParam, pf, names, false, false, true);
	}
}
