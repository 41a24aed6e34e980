/*
 * Describes one option for a workflow action, identified by the combination of workflowActionId,
 * wflActionTypeId, sigApprovalId and accessTypeId that getIdName lists. dfltAlternative is the
 * only attribute outside that key. isPersistent and isSingleKey both return false. toString turns
 * the type ids into readable names and codes through static lookups on the two Dao classes.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.WorkflAccessTypeDao;
import welroren.secsignersigg.WorkflActionTypeDao;

public class WflActionOption extends BusinessObject {
	private static final long serialVersionUID = 20240829001L;
	private static final String[] attributeNames = {
		"workflowActionId",
		"wflActionTypeId",
		"sigApprovalId",
		"accessTypeId",
		"dfltAlternative"
	};
	
	private Long workflowActionId;
	private Long wflActionTypeId;
	private Long sigApprovalId;
	private Long accessTypeId;
	/**
	 * A Boolean wrapper with no validate override in this class, so it may be null as well as true
	 * or false.
	 */
	private Boolean dfltAlternative;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public boolean isPersistent() {
		return false;
	}
	
	@Override
	public boolean isSingleKey() {
		return false;
	}
	
	@Override
	public String getIdName() {
		return "workflowActionId,wflActionTypeId,sigApprovalId,accessTypeId";
	}

	public Long getWorkflowActionId() {
		return this.workflowActionId;
	}
	public void setWorkflowActionId(Long workflowActionId) {
		this.workflowActionId = workflowActionId;
	}

	public Long getWflActionTypeId() {
		return this.wflActionTypeId;
	}
	public void setWflActionTypeId(Long wflActionTypeId) {
		this.wflActionTypeId = wflActionTypeId;
	}
	
	public Long getSigApprovalId() {
		return sigApprovalId;
	}
	public void setSigApprovalId(Long sigApprovalId) {
		this.sigApprovalId = sigApprovalId;
	}
	
	public Long getAccessTypeId() {
		return this.accessTypeId;
	}
	public void setAccessTypeId(Long accessTypeId) {
		this.accessTypeId = accessTypeId;
	}

	public Boolean getDfltAlternative() {
		return dfltAlternative;
	}
	public void setDfltAlternative(Boolean dfltAlternative) {
		this.dfltAlternative = dfltAlternative;
	}
	
	/**
	 * Each of the three ids is unboxed with intValue(), so all three must be set before calling
	 * this or it throws NullPointerException. Each raw id is printed in parentheses after its
	 * looked-up name or code, and workflowActionId is printed as is.
	 */
	@Override
	public String toString() {
		return "workflowActionId: " + this.workflowActionId
			+ " wflActionTypeId: " + WorkflActionTypeDao.getActionTypeName(this.wflActionTypeId.intValue())
				+ " (" + this.wflActionTypeId + ")"
			+ " sigApprovalId: " + WorkflAccessTypeDao.typeToCode(this.sigApprovalId.intValue())
				+ " (" + this.sigApprovalId + ")"
			+ " accessId: " + WorkflAccessTypeDao.typeToCode(this.accessTypeId.intValue())
				+ " (" + this.accessTypeId + ")";
	}

}
