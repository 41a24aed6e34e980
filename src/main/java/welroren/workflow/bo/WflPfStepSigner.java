/*
 * A step signer bound to a portfolio step. It extends WorkflStepSigner with the portfolio step and
 * portfolio ids, the active flag, external-name visibility, the replaced signer, a signer
 * reference, an external signer secret and a procuration id. defAttributes returns the full list
 * of 33 names, while getAttributeNames returns a 22-name subset, so callers asking for attribute
 * names get fewer than the class defines. Unlike the link classes in this package, it reports
 * itself as persistent with a single key.
 */
package welroren.workflow.bo;

public class WflPfStepSigner extends WorkflStepSigner {
	private static final long serialVersionUID = 20240925001L;
	private static final String[] attributeNames = {
		"wflPfStepSignerRef",
		"workflPfStepId",
		"workflSignerTypeId",
		"wrkflSgnrPatternId",
		"portfolioId",
		"signerName",
		"signerFirstName",
		"signerLastName",
		"signerTitle",
		"signerCompany",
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
		"informSignerToSign",
		"informSignerAtEnd",
		"contactEmailAddr",
		"extSignerSecret",
		"procurationId",
		"mailsubject",
		"mailsender",
		"mailtext",
		"mailLanguage",
		"externalNameVisible", "replacedSignerId"};

	/**
	 * Leaves out eleven of the full names: workflPfStepId, portfolioId, active, extSignerSecret,
	 * procurationId, the four mail settings, externalNameVisible and replacedSignerId. Any of
	 * these is absent wherever getAttributeNames is used instead of defAttributes.
	 */
	private static final String[] subsetAttributeNames = {
		"wflPfStepSignerRef",
		"workflSignerTypeId",
		"wrkflSgnrPatternId",
		"signerName", 
		"signerFirstName", 
		"signerLastName", 
		"signerTitle", 
		"signerCompany",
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
		"informSignerToSign",
		"informSignerAtEnd", 
		"contactEmailAddr"
	};
	
	private Long workflPfStepId;
	private Long portfolioId;
	private Long userGroupId;
	private Boolean active;
	private String extUserName;
	private Boolean externalNameVisible;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String[] getAttributeNames() {
		return subsetAttributeNames;
	}

	@Override
	public boolean isPersistent() {
		return true;
	}
	
	@Override
	public boolean isSingleKey() {
		return true;
	}
	
	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}
	public void setWorkflPfStepId(final Long workflPfStepId) {
		this.workflPfStepId = workflPfStepId;
	}
	
	public Long getPortfolioId() {
		return this.portfolioId;
	}
	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}
	
	/**
	 * Reads and writes this class's private userGroupId field under a name with a 2 suffix;
	 * getExtUserName2 and setExtUserName2 do the same for extUserName.
	 */
	public Long getUserGroupId2() {
		return userGroupId;
	}
	public void setUserGroupId2(Long userGroupId) {
		this.userGroupId = userGroupId;
	}
	
	/**
	 * Overridden to return the active flag, so it yields null when active was never set.
	 */
	@Override
	public Boolean getFalseFlag() {
		return active;
	}
	public void setActive(Boolean active) {
		this.active = active;
	}
	
	public String getExtUserName2() {
		return extUserName;
	}
	public void setExtUserName2(String extUserName) {
		this.extUserName = extUserName;
	}
	
	/**
	 * Writes the step and portfolio ids where the base builder expects the step id, each followed
	 * by ", ". With workflPfStepId 12 and no portfolio, it appends "workflPfStepId=12,
	 * portfolioId=null, ".
	 */
	@Override
	protected void appendWorkflowStepId(StringBuilder sb) {
		sb.append("workflPfStepId=").append(this.workflPfStepId).append(", ");
		sb.append("portfolioId=").append(this.getPortfolioId()).append(", ");
	}

	/**
	 * @return whether the name of the external signer is shown to the other signers
	 */
	public Boolean isExternalNameVisible() {
		return externalNameVisible;
	}

	public void setExternalNameVisible(Boolean externalNameVisible) {
		this.externalNameVisible = externalNameVisible;
	}

	private Long replacedSignerId;

	public Long getReplacedSignerId() {
		return replacedSignerId;
	}

	public void setReplacedSignerId(Long replacedSignerId) {
		this.replacedSignerId = replacedSignerId;
	}

	private Long wflPfStepSignerRef;
	private String extSignerSecret;
	private Long procurationId;

	public Long getWflPfStepSignerRef() {
		return wflPfStepSignerRef;
	}

	public void setWflPfStepSignerRef(Long wflPfStepSignerRef) {
		this.wflPfStepSignerRef = wflPfStepSignerRef;
	}

	public String getExtSignerSecret() {
		return extSignerSecret;
	}

	public void setExtSignerSecret(String extSignerSecret) {
		this.extSignerSecret = extSignerSecret;
	}

	public Long getProcurationId() {
		return procurationId;
	}

	public void setProcurationId(Long procurationId) {
		this.procurationId = procurationId;
	}
}
