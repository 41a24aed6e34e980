package welroren.workflow.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * Non-persistent link of an approval type to a workflow and step.
 */
public class WorkflApproval extends BusinessObject {
	private static final long serialVersionUID = 20231018001L;
	private static final String[] attributeNames = {
			"workflApprTypeId",
			"workflowId",
			"workflowStepId"
		};
	
	private Long workflApprTypeId;
	private Long workflowId;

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
	

	/*** Table data *********************************************************/	
	public Long getWorkflApprTypeId() {
		return this.workflApprTypeId;
	}
	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}


	private Long workflowStepId;

	public void setWorkflApprTypeId(Long workflApprTypeId) {
		this.workflApprTypeId = workflApprTypeId;
	}

	public Long getWorkflowId() {
		return workflowId;
	}

	public Long getWorkflowStepId() {
		return workflowStepId;
	}

	public void setWorkflowStepId(Long workflowStepId) {
		this.workflowStepId = workflowStepId;
	}
}
