/*
 * Associates a workflow context with a generic user group. It extends AccessAssociation so the
 * base sees the context as source and the group as target. The pair of ids forms the identifier
 * named in getIdName, and defAttributes lists only those two ids.
 */
package welroren.workflow.bo;

import welroren.bo.AccessAssociation;
import welroren.mobile.bo.GenericUserGroup;
import welroren.secsignersigg.BusinessObject;

public class WflContextGrps extends AccessAssociation {
	private static final long serialVersionUID = 20210921001L;

	private Long workflowContextId;
	private WorkflowContext workflowContext;
	private Long genericUserGroupId;
	private GenericUserGroup genericUserGroup;

	private static final String[] attributeNames = {
		"workflowContextId",
		"genericUserGroupId"
	};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public String getIdName() {
		return "workflowContextId,genericUserGroupId";
	}
	
	/**
	 * Source and target return the held object fields, not the ids, so they stay null unless those
	 * objects have been placed on this instance.
	 */
	@Override
	public BusinessObject getSource() {
		return this.getWorkflowContext();
	}

	@Override
	public BusinessObject getTarget() {
		return this.getGenericUserGroup();
	}
	
	public Long getGenericUserGroupId() {
		return this.genericUserGroupId;
	}
	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}
	
	public GenericUserGroup getGenericUserGroup() {
		return this.genericUserGroup;
	}
	
	public void setWorkflowContextId(Long workflowContextId) {
		this.workflowContextId = workflowContextId;
	}
	public WorkflowContext getWorkflowContext() {
		return this.workflowContext;
	}

	public Long getWorkflowContextId() {
		return workflowContextId;
	}
}
