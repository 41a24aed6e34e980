/*
 * Links a portfolio step signer to a workflow document by the pair of ids wflPfStepSignerId and
 * workflDocumentId. isSingleKey and isPersistent both return false. validate requires each id to
 * be present and greater than zero, checking the signer id first.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class WflPfBSSgnDocSgn extends BusinessObject {
	private static final long serialVersionUID = 20241001002L;
	private Long wflPfStepSignerId;
	private Long workflDocumentId;

	private static final String[] attributeNames = {
		"wflPfStepSignerId",
		"workflDocumentId"
	};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * Each null check precedes its comparison, because "<= 0L" on a null Long throws
	 * NullPointerException when unboxed. Example: a workflDocumentId of 0 or -5 fails, 1 passes.
	 */
	@Override
	public void validate() throws LengthLimitException {
		if (this.getWflPfStepSignerId() == null) {
			throw new LengthLimitException(this, "wflPfStepSignerId", BoErrorType.REQUIRED);
		}
		// Non-positive IDs are treated as missing and reported as REQUIRED.
		if (this.getWflPfStepSignerId() <= 0L) {
			throw new LengthLimitException(this, "wflPfStepSignerId", BoErrorType.REQUIRED);
		}
		if (this.getWorkflDocumentId() == null) {
			throw new LengthLimitException(this, "workflDocumentId", BoErrorType.REQUIRED);
		}
		if (this.getWorkflDocumentId() <= 0L) {
			throw new LengthLimitException(this, "workflDocumentId", BoErrorType.REQUIRED);
		}
	}
	
	public Long getWflPfStepSignerId() {
		return wflPfStepSignerId;
	}
	public void setWflPfStepSignerId(Long wflPfStepSignerId) {
		this.wflPfStepSignerId = wflPfStepSignerId;
	}
	
	public Long getWorkflDocumentId() {
		return workflDocumentId;
	}
	public void setWorkflDocumentId(Long workflDocumentId) {
		this.workflDocumentId = workflDocumentId;
	}
	
	@Override
	public boolean isSingleKey() {
		return false;
	}
	@Override
	public boolean isPersistent() {
		return false;
	}
}
