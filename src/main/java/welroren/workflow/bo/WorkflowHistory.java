/*
 * Holds one record of a workflow's history as a flat business object with no logic beyond checks:
 * the acting user, browser and login data, the portfolio, workflow, step and signer ids and flags,
 * document data, eID data and portfolio status or error text. defAttributes supplies the base
 * class with the list of attribute names. Several fields can be reached through two accessor
 * pairs, so a plain property name and the attribute's spelling both lead to the same field.
 * validate rejects over-long text in a few fields. toString resolves the status id to a
 * description through WorkflPfStatusDao.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;
import welroren.secsignersigg.WorkflPfStatusDao;

/**
 * Every field is a nullable wrapper or String and starts as null. There is no constructor logic,
 * so callers fill an entry through setters and may leave any field unset.
 */
public class WorkflowHistory extends BusinessObject {

	/**
	 * uid
	 */
	private static final long serialVersionUID = 20240906001L;

	/**
	 * Listed in attributeNames as "orgID", with a capital D, while the accessors are getOrgId and
	 * setOrgId.
	 */
	private Long orgId;
	
	/**
	 * Shared by two accessor pairs: getUserId/setUserId and getUserIdId/setUserIdId read and write
	 * this one field, so a value set through either name is seen through both.
	 */
	private Long userId;
	private String userName;
	private String firstName;
	private String lastName;
	private String emailAddress;
	private String phoneNumber;
	
	/**
	 * validate caps this at 100 characters, the tightest limit it applies; browserUserAgent next
	 * to it may hold up to 255.
	 */
	private String browserIpAddr;
	private String browserUserAgent;
	private String identType;
	
	private Long loginType;
	private Date loginDate;
	
	private Long performedActionId;
	private Long transactionId;
	
	/**
	 * One field behind two accessor pairs, getWorkflowPfStatusId/setWorkflowPfStatusId and
	 * getWorkflPfStatusId/setWorkflPfStatusId. The second pair matches the attribute name
	 * "workflPfStatusId", and toString turns the value into a description.
	 */
	private Long workflowPfStatusId;
	private Long portfolioId;
	private String workflowContextName;
	private Long workflowContextId;
	/**
	 * This spelling is the one listed in attributeNames and read by getWorkflowContxtName.
	 */
	private String workflowContxtName;
	private Long ltaId;
	
	private Long workflowId;
	private Long workflowStepId;
	private String wflStepAccessType;
	private String wflStepAccessOtp;
	private String wflStepAccessMail;
	/**
	 * Also exposed as getWorkflSignerTypeId/setWorkflSignerTypeId, which match the attribute name
	 * "workflSignerTypeId"; both pairs share this field.
	 */
	private Long signerTypeId;
	private String sigApprovalType;
	private String sigApprovalOtp;
	private String sigApprovalMail;
	private String sigApprovalPhone;
	
	private Integer signerOrder;
	/**
	 * Also exposed as getWrkflSgnrPatternId/setWrkflSgnrPatternId for the attribute
	 * "wrkflSgnrPatternId"; both pairs share this field.
	 */
	private Long sgnrPatternId;
	/**
	 * The four flags are Boolean, so null means not recorded rather than false. Their attribute
	 * names carry an "is" prefix, such as "isExtern", which the getIsX/setIsX accessors match.
	 * extern also has getExtern/setExtern, and the other three flags also have a plain setter.
	 */
	private Boolean extern;
	private Boolean substitute;
	private Boolean delegate;
	private Boolean placeholder;
	
	private Long stepChangeBeforeId;
	private Long stepChangeAfterId;
	private Long sgnrChangeBeforeId;
	private Long sgnrChangeAfterId;
	
	private String documentName;
	private String documentHash;
	private String documentHashAlg;
	private String workflowManagers;
	
	/**
	 * The eID fields, including the dates of birth, are held as plain strings. validate puts no
	 * length or format check on any of them, so a date is stored exactly as given.
	 */
	private String accEidGivenName;
	private String accEidFamilyName;
	private String accEidAcadTitle;
	private String accEidDateBirth;
	private String accEidPlaceBirth;
	
	private String sigEidGivenName;
	private String sigEidFamilyName;
	private String sigEidAcadTitle;
	private String sigEidDateBirth;
	private String sigEidPlaceBirth;
	
	/**
	 * validate caps both the status and the error text at 1024 characters, the largest limits in
	 * this class.
	 */
	private String portfolioStatusMsg;
	private String portfolioErrorMsg;

	/**
	 * defAttributes returns this one static array, which every instance shares, so callers must
	 * not change its elements. Several names reach their field through an alias accessor:
	 * "userIdId", "workflPfStatusId", "workflSignerTypeId", "wrkflSgnrPatternId" and the four "is"
	 * flags.
	 */
	private static final String[] attributeNames = new String[] {
				"orgID",
				"userIdId",
				"userName",
				"firstName",
				"lastName",
				"phoneNumber",
				"emailAddress",
				"dateCreated",
				
				"browserIpAddr",
				"browserUserAgent",
				"identType",
				
				"loginType",
				"logindate",
				
				"performedActionID",
				"portfolioId",
				"transactionId",
				
				"workflowContextId",
				"workflowContxtName",
				"ltaId",
				
				"workflowId",
				"workflowStepId",
				"wflActionTypeId",
				"workflPfStatusId",
				
				"wflStepAccessType",
				"wflStepAccessOTP",
				"wflStepAccessMail",
				"wflStepAccessPhone",
				
				"sigApprovalType",
				"sigApprovalOTP",
				"sigApprovalMail",
				"sigApprovalPhone",
				
				"portfolioStatusMsg",
				"portfolioErrorMsg",
				
				
				"signerName",
				"workflSignerTypeId",
				"wrkflSgnrPatternId",
				"isExtern",
				"isSubstitute",
				"isDelegate",
				"isPlaceholder",
				
				"stepChangeBeforeId",
				"stepChangeAfterId",
				"sgnrChangeBeforeId",
				"sgnrChangeAfterId",
				
				"documentName",
				"documentHash",
				"documentHashAlg",
				"workflowManagers",

				"accEidGivenName",
				"accEidFamilyName",
				"accEidAcadTitle",
				"accEidDateBirth",
				"accEidPlaceBirth",
				
				"sigEidGivenName",
				"sigEidFamilyName",
				"sigEidAcadTitle",
				"sigEidDateBirth",
				"sigEidPlaceBirth"
	};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException {
		// Example: a 300-character user name fails here with "userName" even if the email address
		// is also too long, since that check never runs.
		String uname = getUserName();
		if(uname != null && uname.length() > 255) {
			throw new LengthLimitException(this, "userName", BoErrorType.TOO_LONG);
		}
		final String ename = getEmailAddress(); 
		if(ename != null && ename.length() > 255) {
			throw new LengthLimitException(this, "emailAddress", BoErrorType.TOO_LONG);
		}
		// Limit 100: a 101-character value throws with "browserIpAddr", while exactly 100 passes
		// because the test is strictly greater than.
		final String istr = getBrowserIpAddr();
		if(istr != null && istr.length() > 100) {
			throw new LengthLimitException(this, "browserIpAddr", BoErrorType.TOO_LONG);
		}
		final String astr = getBrowserUserAgent();
		if(astr != null && astr.length() > 255) {
			throw new LengthLimitException(this, "browserUserAgent", BoErrorType.TOO_LONG);
		}
		final String idstr = getIdentType();
		if(idstr != null && idstr.length() > 255) {
			throw new LengthLimitException(this, "identType", BoErrorType.TOO_LONG);
		}
		
		// One local variable is reused for both portfolio messages, and each message is checked
		// against 1024 on its own.
		String d = getPortfolioStatusMsg();
		if(d != null && d.length() > 1024) {
			throw new LengthLimitException(this, "portfolioStatusMsg", BoErrorType.TOO_LONG);
		}
		d = getPortfolioErrorMsg();
		if(d != null && d.length() > 1024) {
			throw new LengthLimitException(this, "portfolioErrorMsg", BoErrorType.TOO_LONG);
		}
	}
	
	//
	//getters/ setters
	//
	public void setOrgId(Long currentOrgId) {
		orgId = currentOrgId;
	}
	public Long getOrgId() {
		return orgId;
	}
	/** The user's id under the name of its column (userIdId). */
	public Long getUserIdId() {
		return userId;
	}
	public void setUserIdId(Long userIdId) {
		this.userId = userIdId;
	}
	/**
	 * Reads the same field as getUserIdId; setUserId and setUserIdId overwrite each other.
	 */
	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
	
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String email) {
		this.emailAddress = email;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getBrowserIpAddr() {
		return browserIpAddr;
	}

	public void setBrowserIpAddr(String browserIpAddr) {
		this.browserIpAddr = browserIpAddr;
	}

	public String getBrowserUserAgent() {
		return browserUserAgent;
	}

	public void setBrowserUserAgent(String browserUserAgent) {
		this.browserUserAgent = browserUserAgent;
	}

	public String getIdentType() {
		return identType;
	}

	public Long getLoginType() {
		return loginType;
	}

	public void setLoginType(Long loginType) {
		this.loginType = loginType;
	}

	public Date getLoginDate() {
		return loginDate;
	}

	public void setLoginDate(Date loginDate) {
		this.loginDate = loginDate;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public void setWorkflowContextName(String workflowContextName) {
		this.workflowContextName = workflowContextName;
	}

	public void setWorkflowContextId(Long workflowContextId) {
		this.workflowContextId = workflowContextId;
	}

	public void setWorkflowContxtName(String workflowContxtName) {
		this.workflowContxtName = workflowContxtName;
	}

	public void setLtaId(Long ltaId) {
		this.ltaId = ltaId;
	}

	public Long getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}

	public Long getPerformedActionId() {
		return performedActionId;
	}

	public void setPerformedActionId(Long performedActionId) {
		this.performedActionId = performedActionId;
	}

	public void setTransactionId(Long transactionId) {
		this.transactionId = transactionId;
	}

	/**
	 * Same field as getWorkflPfStatusId further down; either getter sees a value set through
	 * either setter.
	 */
	public Long getWorkflowPfStatusId() {
		return workflowPfStatusId;
	}

	public void setWorkflowPfStatusId(Long workflowPfStatusId) {
		this.workflowPfStatusId = workflowPfStatusId;
	}

	public Long getWorkflowStepId() {
		return workflowStepId;
	}

	public void setWorkflowStepId(Long workflowStepId) {
		this.workflowStepId = workflowStepId;
	}
	
	public String getWflStepAccessType() {
		return wflStepAccessType;
	}

	public void setWflStepAccessType(String wflStepAccessType) {
		this.wflStepAccessType = wflStepAccessType;
	}

	public String getWflStepAccessOtp() {
		return wflStepAccessOtp;
	}

	public void setWflStepAccessOtp(String wflStepAccessOtp) {
		this.wflStepAccessOtp = wflStepAccessOtp;
	}

	public String getWflStepAccessMail() {
		return wflStepAccessMail;
	}

	public void setWflStepAccessMail(String wflStepAccessMail) {
		this.wflStepAccessMail = wflStepAccessMail;
	}

	public Long getSignerTypeId() {
		return signerTypeId;
	}

	public void setSignerTypeId(Long signerTypeId) {
		this.signerTypeId = signerTypeId;
	}

	public String getSigApprovalType() {
		return sigApprovalType;
	}

	public void setSigApprovalType(String sigApprovalType) {
		this.sigApprovalType = sigApprovalType;
	}

	public String getSigApprovalOtp() {
		return sigApprovalOtp;
	}

	public void setSigApprovalOtp(String sigApprovalOtp) {
		this.sigApprovalOtp = sigApprovalOtp;
	}

	public String getSigApprovalMail() {
		return sigApprovalMail;
	}

	public void setSigApprovalMail(String sigApprovalMail) {
		this.sigApprovalMail = sigApprovalMail;
	}

	public String getPortfolioStatusMsg() {
		return portfolioStatusMsg;
	}

	public void setPortfolioStatusMsg(String portfolioStatusMsg) {
		this.portfolioStatusMsg = portfolioStatusMsg;
	}

	public String getPortfolioErrorMsg() {
		return portfolioErrorMsg;
	}

	public void setSigApprovalPhone(String sigApprovalPhone) {
		this.sigApprovalPhone = sigApprovalPhone;
	}

	public Integer getSignerOrder() {
		return signerOrder;
	}

	public void setSignerOrder(Integer signerOrder) {
		this.signerOrder = signerOrder;
	}

	public Long getSgnrPatternId() {
		return sgnrPatternId;
	}

	public void setSgnrPatternId(Long sgnrPatternId) {
		this.sgnrPatternId = sgnrPatternId;
	}

	/**
	 * Returns the same field as getIsExtern.
	 */
	public Boolean getExtern() {
		return extern;
	}

	public void setExtern(Boolean extern) {
		this.extern = extern;
	}

	/**
	 * Writes the same field as setIsSubstitute; this class reads it back only through
	 * getIsSubstitute.
	 */
	public void setSubstitute(Boolean aBoolean) {
		this.substitute = aBoolean;
	}

	/**
	 * Same field as setIsDelegate; read through getIsDelegate.
	 */
	public void setDelegate(Boolean aBoolean) {
		this.delegate = aBoolean;
	}

	/**
	 * Same field as setIsPlaceholder; read through getIsPlaceholder.
	 */
	public void setPlaceholder(Boolean aBoolean) {
		this.placeholder = aBoolean;
	}

	public Long getStepChangeBeforeId() {
		return stepChangeBeforeId;
	}

	public void setStepChangeBeforeId(Long stepChangeBeforeId) {
		this.stepChangeBeforeId = stepChangeBeforeId;
	}

	public Long getStepChangeAfterId() {
		return stepChangeAfterId;
	}

	public void setStepChangeAfterId(Long stepChangeAfterId) {
		this.stepChangeAfterId = stepChangeAfterId;
	}

	public Long getSgnrChangeBeforeId() {
		return sgnrChangeBeforeId;
	}

	public void setSgnrChangeBeforeId(Long sgnrChangeBeforeId) {
		this.sgnrChangeBeforeId = sgnrChangeBeforeId;
	}

	public Long getSgnrChangeAfterId() {
		return sgnrChangeAfterId;
	}

	public void setSgnrChangeAfterId(Long sgnrChangeAfterId) {
		this.sgnrChangeAfterId = sgnrChangeAfterId;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public String getDocumentHash() {
		return documentHash;
	}

	public void setDocumentHash(String documentHash) {
		this.documentHash = documentHash;
	}
	public String getDocumentHashAlg() {
		return documentHashAlg;
	}

	public void setDocumentHashAlg(String documentHashAlg) {
		this.documentHashAlg = documentHashAlg;
	}

	public String getWorkflowManagers() {
		return workflowManagers;
	}

	public void setWorkflowManagers(String workflowManagers) {
		this.workflowManagers = workflowManagers;
	}

	public String getAccEidGivenName() {
		return accEidGivenName;
	}

	public void setAccEidGivenName(String accEidGivenName) {
		this.accEidGivenName = accEidGivenName;
	}

	public String getAccEidFamilyName() {
		return accEidFamilyName;
	}

	public void setAccEidFamilyName(String accEidFamilyName) {
		this.accEidFamilyName = accEidFamilyName;
	}

	public String getAccEidAcadTitle() {
		return accEidAcadTitle;
	}

	public void setAccEidAcadTitle(String accEidAcadTitle) {
		this.accEidAcadTitle = accEidAcadTitle;
	}

	public String getAccEidDateBirth() {
		return accEidDateBirth;
	}

	public void setAccEidDateBirth(String accEidDateBirth) {
		this.accEidDateBirth = accEidDateBirth;
	}

	public String getAccEidPlaceBirth() {
		return accEidPlaceBirth;
	}

	public void setAccEidPlaceBirth(String accEidPlaceBirth) {
		this.accEidPlaceBirth = accEidPlaceBirth;
	}

	public String getSigEidGivenName() {
		return sigEidGivenName;
	}

	public void setSigEidGivenName(String sigEidGivenName) {
		this.sigEidGivenName = sigEidGivenName;
	}

	public String getSigEidFamilyName() {
		return sigEidFamilyName;
	}

	public void setSigEidFamilyName(String sigEidFamilyName) {
		this.sigEidFamilyName = sigEidFamilyName;
	}

	public String getSigEidAcadTitle() {
		return sigEidAcadTitle;
	}

	public void setSigEidAcadTitle(String sigEidAcadTitle) {
		this.sigEidAcadTitle = sigEidAcadTitle;
	}

	public String getSigEidDateBirth() {
		return sigEidDateBirth;
	}

	public void setSigEidDateBirth(String sigEidDateBirth) {
		this.sigEidDateBirth = sigEidDateBirth;
	}

	public String getSigEidPlaceBirth() {
		return sigEidPlaceBirth;
	}

	public void setSigEidPlaceBirth(String sigEidPlaceBirth) {
		this.sigEidPlaceBirth = sigEidPlaceBirth;
	}

	/**
	 * workflowPfStatusId is unboxed with intValue() only when it is set; an unset status id is
	 * shown as null.
	 */
	@Override
	public String toString() {
		// Example: portfolioId 42 with no status id gives "WorkflowHistory(portfolioId=42,
		// workflPfStatusId=null)". With a status id set, the text returned by
		// WorkflPfStatusDao.getStatusDescription appears instead. A null portfolioId prints as
		// "null" through string concatenation.
		return "WorkflowHistory(portfolioId=" + portfolioId +
				", workflPfStatusId=" + (workflowPfStatusId == null ? null : WorkflPfStatusDao.getStatusDescription(workflowPfStatusId.intValue()))  +
				")";
	}

	/** The time the entry was written, the attribute dateCreated. */
	private Date dateCreated;

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getSigApprovalPhone() {
		return sigApprovalPhone;
	}

	/**
	 * Alias of getWorkflowPfStatusId, named to match the attribute "workflPfStatusId".
	 */
	public Long getWorkflPfStatusId() {
		return workflowPfStatusId;
	}

	public void setWorkflPfStatusId(Long workflPfStatusId) {
		this.workflowPfStatusId = workflPfStatusId;
	}

	/*
	 * Attributes listed in attributeNames ("wflActionTypeId", "signerName", "wflStepAccessPhone")
	 * that had no field: the action type of the step, the name of its signer and the phone number
	 * the step access code went to.
	 */
	private Long wflActionTypeId;
	private String signerName;
	private String wflStepAccessPhone;

	public Long getWflActionTypeId() {
		return wflActionTypeId;
	}

	public void setWflActionTypeId(Long wflActionTypeId) {
		this.wflActionTypeId = wflActionTypeId;
	}

	public String getSignerName() {
		return signerName;
	}

	public void setSignerName(String signerName) {
		this.signerName = signerName;
	}

	public String getWflStepAccessPhone() {
		return wflStepAccessPhone;
	}

	public void setWflStepAccessPhone(String wflStepAccessPhone) {
		this.wflStepAccessPhone = wflStepAccessPhone;
	}

	/**
	 * Recorded by the workflow history recorder; the table has no columns for them.
	 */
	private Long secSignIdUseReference;
	private Long secSignIdUseType;
	private String signerRole;
	private String signerAddress;
	private String signerLanguage;
	private String signerCompany;
	private String portfolioName;
	private String sessionId;
	private String portfolioOwner;
	private Long actionCode;
	private String documentDisplayName;

	public void setSecSignIdUseReference(Long secSignIdUseReference) {
		this.secSignIdUseReference = secSignIdUseReference;
	}

	public void setSecSignIdUseType(Long secSignIdUseType) {
		this.secSignIdUseType = secSignIdUseType;
	}

	public void setSignerRole(String signerRole) {
		this.signerRole = signerRole;
	}

	public void setSignerAddress(String signerAddress) {
		this.signerAddress = signerAddress;
	}

	public void setSignerLanguage(String signerLanguage) {
		this.signerLanguage = signerLanguage;
	}

	public void setSignerCompany(String signerCompany) {
		this.signerCompany = signerCompany;
	}

	public void setPortfolioName(String portfolioName) {
		this.portfolioName = portfolioName;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setPortfolioOwner(String portfolioOwner) {
		this.portfolioOwner = portfolioOwner;
	}

	public void setActionCode(Long actionCode) {
		this.actionCode = actionCode;
	}

	public void setDocumentDisplayName(String documentDisplayName) {
		this.documentDisplayName = documentDisplayName;
	}

	/**
	 * validate limits identType to 255 characters, but setting a longer value succeeds until
	 * validate runs.
	 */
	public void setIdentType(String identType) {
		this.identType = identType;
	}

	public Long getTransactionId() {
		return transactionId;
	}

	public Long getWorkflowContextId() {
		return workflowContextId;
	}

	public String getWorkflowContxtName() {
		return workflowContxtName;
	}

	public Long getLtaId() {
		return ltaId;
	}

	public void setPortfolioErrorMsg(String portfolioErrorMsg) {
		this.portfolioErrorMsg = portfolioErrorMsg;
	}

	/**
	 * Reads signerTypeId, the same field as getSignerTypeId.
	 */
	public Long getWorkflSignerTypeId() {
		return signerTypeId;
	}

	public void setWorkflSignerTypeId(Long signerTypeId) {
		this.signerTypeId = signerTypeId;
	}

	/**
	 * Reads sgnrPatternId, the same field as getSgnrPatternId.
	 */
	public Long getWrkflSgnrPatternId() {
		return sgnrPatternId;
	}

	public void setWrkflSgnrPatternId(Long sgnrPatternId) {
		this.sgnrPatternId = sgnrPatternId;
	}

	/**
	 * Same field as getExtern; setIsExtern and setExtern overwrite each other.
	 */
	public Boolean getIsExtern() {
		return extern;
	}

	public void setIsExtern(Boolean extern) {
		this.extern = extern;
	}

	/**
	 * Only getter for substitute; setSubstitute and setIsSubstitute both write the field.
	 */
	public Boolean getIsSubstitute() {
		return substitute;
	}

	public void setIsSubstitute(Boolean substitute) {
		this.substitute = substitute;
	}

	/**
	 * Only getter for delegate; setDelegate and setIsDelegate both write the field.
	 */
	public Boolean getIsDelegate() {
		return delegate;
	}

	public void setIsDelegate(Boolean delegate) {
		this.delegate = delegate;
	}

	public Boolean getIsPlaceholder() {
		return placeholder;
	}

	public void setIsPlaceholder(Boolean placeholder) {
		this.placeholder = placeholder;
	}
}
