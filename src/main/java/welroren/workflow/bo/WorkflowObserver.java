/*
 * Holds the same four ids as WorkflowManager and maps them onto ScopeKey the same way:
 * getOrgId/setOrgId use genericUserGroupId, and getPortfolioId/setPortfolioId use userGroupId. It
 * is neither persistent nor single-keyed. Its equals and hashCode compare all four ids by value,
 * with null equal only to null.
 */
package welroren.workflow.bo;

import java.util.Objects;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.ScopeKey;

public class WorkflowObserver extends BusinessObject implements ScopeKey {

	private static final long serialVersionUID = 20240417001L;
	private static final String[] attributeNames = new String[] {	"workflowId", "userGroupId", "userIdId", "genericUserGroupId" };

	private Long workflowId;
	private Long genericUserGroupId;
	private Long userId;
	private Long userGroupId;
	
	//
	//getters / setters
	//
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
	
	public Long getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}

	@Override
	public Long getUserId() {
		return userId;
	}

	@Override
	public void setUserId(Long userId) {
		this.userId = userId;
	}

	/** The userId field under its attribute name, "userIdId". */
	public Long getUserIdId() {
		return userId;
	}

	public void setUserIdId(Long userId) {
		this.userId = userId;
	}

	@Override
	public Long getOrgId() {
		// The scope key's org id is the generic user group id, so setting one sets the other.
		return genericUserGroupId;
	}

	@Override
	public void setOrgId(Long genericOrgId) {
		this.genericUserGroupId = genericOrgId;
	}

	@Override
	public Long getPortfolioId() {
		return userGroupId;
	}

	@Override
	public void setPortfolioId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	//
	//Comparison
	//
	@Override
	public int hashCode() {
		final int prime = 37;
		int result = 1;
		result = prime * result + (userGroupId == null ? 0 : userGroupId.hashCode());
		result = prime * result + (userId == null ? 0 : userId.hashCode());
		result = prime * result + (genericUserGroupId == null ? 0 : genericUserGroupId.hashCode());
		result = prime * result + (workflowId == null ? 0 : workflowId.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so an observer never equals a manager or a subclass, even
		// with identical ids.
		if (getClass() != obj.getClass())
			return false;
		final WorkflowObserver other = (WorkflowObserver) obj;
		if (!Objects.equals(workflowId, other.workflowId))
			return false;
		if (!Objects.equals(genericUserGroupId, other.genericUserGroupId))
			return false;
		if (!Objects.equals(userGroupId, other.userGroupId))
			return false;
		
		// Objects.equals treats two null user ids as equal, which matches hashCode's use of 0 for
		// null.
		return Objects.equals(userId, other.userId);
	}


	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}
}
