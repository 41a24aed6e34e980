/*
 * Carries one access grant for a workflow, naming a user group, a generic user group, a user or an
 * external group, and reports itself as not persistent. The workflow-id handler callbacks are
 * routed onto these fields, so the setter a caller picks decides which id gets stored.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.WorkflowIdHandler;

public class WorkflAccess extends BusinessObject implements WorkflowIdHandler {
	private static final long serialVersionUID = 20220520001L;
	private static final String[] attributeNames = {
			"workflowId",
			"userGroupId",
			"genericUserGroupId",
			"extUserGroup",
			"userIdId"
	};
	
	private Long workflowId;
	private Long userGroupId;
	private Long genericUserGroupId;
	private Long userId;
	private String extUserGroup;

	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
			
	/**
	 * Returning false marks the key as made of several attributes rather than one id.
	 */
	@Override
	public boolean isSingleKey() {
		//overwrite logic of primary key 
		return false;
	}
	
	
	@Override
	public boolean isPersistent() {
		return false;
	}


	/***  Data-handling *********************************************************/
	
	@Override
	public void setTemplateId(Long wkfId) {
		// The handler's template id is stored as the workflow id.
		this.workflowId = wkfId;
	}
	
	
	public Long getUserGroupId() {
		return userGroupId;
	}
	/**
	 * The handler's setOrgId stores its argument in userGroupId, not in an organisation field.
	 */
	@Override
	public void setOrgId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}
	
	
	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}
	/**
	 * The handler's setUserId stores its argument in genericUserGroupId.
	 */
	@Override
	public void setUserId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}
	
	
	public Long getUserId() {
		return userId;
	}
	/**
	 * The handler's setPortfolioId stores its argument in userId, which getUserId and getUserIdId
	 * both read.
	 */
	@Override
	public void setPortfolioId(Long userId) {
		this.userId = userId;
	}
	
	
	@Deprecated
	public String getExtUserGroup() {
		return this.extUserGroup;
	}


	public Long getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	public void setExtUserGroup(String extUserGroup) {
		this.extUserGroup = extUserGroup;
	}

	/**
	 * Same field as getUserId; this spelling matches the userIdId entry in the attribute list.
	 */
	public Long getUserIdId() {
		return userId;
	}

	public void setUserIdId(Long userId) {
		this.userId = userId;
	}
}
