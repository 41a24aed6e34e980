package welroren.workflow.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * Change record for a portfolio step signer. wflPfSgnrChgRefId refers to the change reference, and
 * changedBy to who made it.
 */
public class WflPfSgnrChange extends BusinessObject {
	private static final long serialVersionUID = 20211019001L;
	/**
	 * Many listed attributes, such as the signer's first and last name or the email address, have
	 * no field in this class.
	 */
	private static final String[] attributeNames = {
		"wflPfStepSignerId",
		"workflPfStepId",
		"workflSignerTypeId",
		"wrkflSgnrPatternId",
		"portfolioId",
		"signerName",
		"signerFirstName",
		"signerLastName",
		"signerTitle",
		"userGroupId",
		"genericUserGroupId",
		"extUserGroup",
		"userIdId",
		"extUserName",
		"emailAddress",
		"mobilePhoneNr",
		"isSubstitute",
		"isExtern",
		"isDelegate",
		"isPlaceholder",
		"active",
		"contactEmailAddr",
		"wflPfSgnrChgRefId",
		"dateChanged",
		"changedBy"
	};
	
	private Long wflPfStepSignerId;
	private Long workflPfStepId;
	private Long workflSignerTypeId;
	private String signerName;
	private Long portfolioId;
	private Long userGroupId;
	private Long genericUserGroupId;
	private Boolean active;
	private Long wflPfSgnrChgRefId;
	private Long changedBy;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	public void setWflPfStepSignerId(Long wflPfStepSignerId) {
		this.wflPfStepSignerId = wflPfStepSignerId;
	}
	
	public void setWorkflPfStepId(Long workflPfStepId) {
		this.workflPfStepId = workflPfStepId;
	}
	
	public Long getWorkflSignerTypeId() {
		return workflSignerTypeId;
	}

	public String getSignerName() {
		return signerName;
	}
	
	public Long getPortfolioId() {
		return portfolioId;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}
	
	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}
	
	public void setActive(Boolean active) {
		this.active = active;
	}
	
	public void setWflPfSgnrChgRefId(Long wflPfSgnrChgRefId) {
		this.wflPfSgnrChgRefId = wflPfSgnrChgRefId;
	}
	
	public void setChangedBy(Long changedBy) {
		this.changedBy = changedBy;
	}

	/**
	 * Recorded with a change in the workflow history; the table has no column for it.
	 */
	private boolean changed;

	public void setChanged(boolean changed) {
		this.changed = changed;
	}
}
