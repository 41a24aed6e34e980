/*
 * Records a change to a portfolio step signer as an audited row. It holds the signer's step, type,
 * pattern and portfolio, and the identities it may point at: name parts, user, user group, generic
 * user group, external group and user name, email and phone. It also holds the role flags, the
 * active state, a reference id and who made the change. Besides these attributes it keeps a
 * changed flag on the object. No validate is declared, so nothing in this class checks a field
 * before saving.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.AuditedBusinessObject;

public class WflPfSgnrChange extends AuditedBusinessObject {
	private static final long serialVersionUID = 20211019001L;
	/**
	 * Twenty-one of these names also appear in WflPfStepSigner's list. Only wflPfStepSignerId,
	 * wflPfSgnrChgRefId, dateChanged and changedBy are unique to this list. signerCompany, the
	 * inform and mail settings, extSignerSecret, procurationId, externalNameVisible and
	 * replacedSignerId appear only in the step signer's list, so those values are not carried in a
	 * change row.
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
	
	/**
	 * The step signer is named here by wflPfStepSignerId, whereas WflPfStepSigner's list uses
	 * wflPfStepSignerRef; code copying values by attribute name will not match these two.
	 */
	private Long wflPfStepSignerId;
	private Long workflPfStepId;
	private Long workflSignerTypeId;
	private String signerName;
	private Long portfolioId;
	private Long userGroupId;
	private Long genericUserGroupId;
	private Boolean active;
	private Long wflPfSgnrChgRefId;
	/**
	 * changedBy holds a Long id rather than a name, so showing who made a change needs a separate
	 * lookup.
	 */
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

	/**
	 * changed is a primitive boolean, so it starts as false and can never be null, unlike the
	 * wrapper fields of this class, which start as null.
	 */
	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	private Long wrkflSgnrPatternId;
	private String signerFirstName;
	private String signerLastName;
	private String signerTitle;
	private String extUserGroup;
	private Long userIdId;
	private String extUserName;
	private String emailAddress;
	private String mobilePhoneNr;
	/**
	 * These role flags are Boolean wrappers, so a change row can hold null for a flag as well as
	 * true or false; callers unboxing them must test for null first.
	 */
	private Boolean isSubstitute;
	private Boolean isExtern;
	private Boolean isDelegate;
	private Boolean isPlaceholder;
	private String contactEmailAddr;

	public Long getWflPfStepSignerId() {
		return wflPfStepSignerId;
	}

	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}

	public void setWorkflSignerTypeId(Long workflSignerTypeId) {
		this.workflSignerTypeId = workflSignerTypeId;
	}

	public Long getWrkflSgnrPatternId() {
		return wrkflSgnrPatternId;
	}

	public void setWrkflSgnrPatternId(Long wrkflSgnrPatternId) {
		this.wrkflSgnrPatternId = wrkflSgnrPatternId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public void setSignerName(String signerName) {
		this.signerName = signerName;
	}

	public String getSignerFirstName() {
		return signerFirstName;
	}

	public void setSignerFirstName(String signerFirstName) {
		this.signerFirstName = signerFirstName;
	}

	public String getSignerLastName() {
		return signerLastName;
	}

	public void setSignerLastName(String signerLastName) {
		this.signerLastName = signerLastName;
	}

	public String getSignerTitle() {
		return signerTitle;
	}

	public void setSignerTitle(String signerTitle) {
		this.signerTitle = signerTitle;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	public String getExtUserGroup() {
		return extUserGroup;
	}

	public void setExtUserGroup(String extUserGroup) {
		this.extUserGroup = extUserGroup;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public String getExtUserName() {
		return extUserName;
	}

	public void setExtUserName(String extUserName) {
		this.extUserName = extUserName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getMobilePhoneNr() {
		return mobilePhoneNr;
	}

	public void setMobilePhoneNr(String mobilePhoneNr) {
		this.mobilePhoneNr = mobilePhoneNr;
	}

	public Boolean getIsSubstitute() {
		return isSubstitute;
	}

	public void setIsSubstitute(Boolean isSubstitute) {
		this.isSubstitute = isSubstitute;
	}

	public Boolean getIsExtern() {
		return isExtern;
	}

	public void setIsExtern(Boolean isExtern) {
		this.isExtern = isExtern;
	}

	public Boolean getIsDelegate() {
		return isDelegate;
	}

	public void setIsDelegate(Boolean isDelegate) {
		this.isDelegate = isDelegate;
	}

	public Boolean getIsPlaceholder() {
		return isPlaceholder;
	}

	public void setIsPlaceholder(Boolean isPlaceholder) {
		this.isPlaceholder = isPlaceholder;
	}

	public String getContactEmailAddr() {
		return contactEmailAddr;
	}

	public void setContactEmailAddr(String contactEmailAddr) {
		this.contactEmailAddr = contactEmailAddr;
	}

	public Long getWflPfSgnrChgRefId() {
		return wflPfSgnrChgRefId;
	}

	public Long getChangedBy() {
		return changedBy;
	}
}
