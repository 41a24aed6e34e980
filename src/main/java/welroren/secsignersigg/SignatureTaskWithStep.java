/*
 * BasicTask with a step holder flagged as a delegation, so isDelegation is true and isNewTask is
 * false.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

public class SignatureTaskWithStep extends BasicTask {
	
	public SignatureTaskWithStep(WorkflStepSigner signerParam, WorkflPortfolio pf, StepHolder names) {
		super(signerParam, pf, names, true, false, false);
	}
}
