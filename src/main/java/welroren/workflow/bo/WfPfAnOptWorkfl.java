/*
 * Links an annotation-options record to a workflow. The two ids form a composite key, as getIdName
 * names them and isSingleKey returns false, and isPersistent returns false. validate demands both
 * ids be present and no smaller than 1000, testing workflowID before wfpfannotoptionsID.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class WfPfAnOptWorkfl extends BusinessObject {
	private static final long serialVersionUID = 20240620001L;
	private Long wfpfannotoptionsID;
	private Long workflowID;

	private static final String[] attributeNames = {
		"wfpfannotoptionsID",
		"workflowID"
	};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * The null checks precede the comparisons, since unboxing a null Long in "< 1000L" throws
	 * NullPointerException. A value of 999 is rejected as REQUIRED; 1000 and above pass.
	 */
	@Override
	public void validate() throws LengthLimitException {
		if (this.getWorkflowID() == null) {
			throw new LengthLimitException(this, "workflowID", BoErrorType.REQUIRED);
		}
		if (this.getWorkflowID() < 1000L) {
			throw new LengthLimitException(this, "workflowID", BoErrorType.REQUIRED);
		}
		if (this.getWfpfannotoptionsID() == null) {
			throw new LengthLimitException(this, "wfpfannotoptionsID", BoErrorType.REQUIRED);
		}
		if (this.getWfpfannotoptionsID() < 1000L) {
			throw new LengthLimitException(this, "wfpfannotoptionsID", BoErrorType.REQUIRED);
		}
	}
	
	@Override
	public boolean isPersistent() {
		return false;
	}
	
	@Override
	public String getIdName() {
		return "wfpfannotoptionsid,workflowid";
	}
	
	@Override
	public boolean isSingleKey() {
		return false;
	}
	
	public Long getWorkflowID() {
		return workflowID;
	}
	public void setWorkflowID(Long workflowID) {
		this.workflowID = workflowID;
	}
    
	public Long getWfpfannotoptionsID() {
		return wfpfannotoptionsID;
	}
	public void setWfpfannotoptionsID(Long wfpfannotoptionsID) {
		this.wfpfannotoptionsID = wfpfannotoptionsID;
	}
}
