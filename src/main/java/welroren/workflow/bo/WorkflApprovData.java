/*
 * Carries the data for one approver of a portfolio workflow step: the approval, portfolio and step
 * ids, the signer's email, mobile number, name and title, and a delegation type id. It reports
 * itself as not persistent and not single-keyed. It defines no validate of its own and stores
 * whatever callers set, so any of these values may be null.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BusinessObject;

public class WorkflApprovData extends BusinessObject {
	private static final long serialVersionUID = 20240709001L;
	/**
	 * The list order gives the attribute order, and each listed name has a matching getter below.
	 */
	private static final String[] attributeNames = {
			"workflPfApprovalId",
			"portfolioId",
			"workflPfStepId",
			"emailAddress",
			"mobilePhoneNr",
			"signerFirstName",
			"signerLastName",
			"signerTitle",
			"delegationTypeId"
		};
		
	private Long workflPfApprovalId;
	private Long portfolioId;
	private Long workflPfStepId;
	private String emailAddress;
	private String mobilePhoneNr;
	private String signerFirstName;
	private String signerLastName;
	private String signerTitle;
	private Long delegationTypeId;
	

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Reports the record as not persistent, as the approval, access and closure records in this
	 * package also do.
	 */
	@Override
	public boolean isPersistent() {
		return false;
	}
	
	@Override
	public boolean isSingleKey() {
		return false;
	}
	

	/*** Data-handling *********************************************************/	
	public void setWorkflPfApprovalId(Long approvalId) {
		this.workflPfApprovalId = approvalId;
	}
	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}
	public void setWorkflPfStepId(Long stepId) {
		this.workflPfStepId = stepId;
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
	public Long getDelegationTypeId() {
		return delegationTypeId;
	}
	public void setDelegationTypeId(Long delegationTypeId) {
		this.delegationTypeId = delegationTypeId;
	}



	public Long getWorkflPfApprovalId() {
		return workflPfApprovalId;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}
}
