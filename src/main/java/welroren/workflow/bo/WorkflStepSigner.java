/*
 * Holds one signer of a workflow step: who signs, by user id, user group, external name or group,
 * or email address, along with personal details, Boolean flags and mail settings. defAttributes
 * gives BusinessObject the attribute name list, and getOptionalAttributes gives it a separate list
 * of method names. Besides the plain accessors, the class builds log strings with
 * describeKeyFields and toDetailString, and picks a display name and an effective email address.
 * isSameSigner decides whether two signers match by comparing identity fields in a fixed order of
 * precedence.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.StringUtil;

public class WorkflStepSigner extends BusinessObject 
{
	private static final long serialVersionUID = 20240925002L;

   /**
    * Holds 27 names in a fixed order; procurationId here is the field of that name declared near
    * the end, while procurementId, signerRole and signerOrder have no entry.
    */
   private static final String[] attributeNames = 
   	{"workflowStepId", "workflSignerTypeId", "wrkflSgnrPatternId", "signerName", 
   		"signerFirstName", "signerLastName", "signerTitle", "signerCompany",
   		"userGroupId", "genericUserGroupId", "extUserGroup", "userIdId", "extUserName", "emailAddress", 
   		"mobilePhoneNr", "isSubstitute", "isExtern", "isDelegate", "isPlaceholder", "contactEmailAddr",
   		"informSignerToSign", "informSignerAtEnd", "procurationId", "mailsubject", "mailsender", "mailtext", "mailLanguage"};
   
   private Long workflowStepId;
   private Long workflSignerTypeId;
   private Long wrkflSgnrPatternId;
   private String signerName; // optional name to display to the user
   private String signerFirstName;
   private String signerLastName;
   private String signerTitle; // i.e. Dr. Dr. etc.
   private String signerCompany;
   private Long userGroupId;
   private Long genericUserGroupId;
   private String extUserGroup;
   private Long userIdId;   
   private String extUserName; 
   private String emailAddress;
   private String mobilePhoneNr;
   /**
    * The flags are Boolean objects, so each can be null as well as true or false;
    * isDelegateEnabled and isInformSignerToSign turn null into a fixed result, while the getIs
    * getters return the null itself.
    */
   private Boolean isSubstitute;
   private Boolean isExtern;
   private Boolean isDelegate;
   private Boolean isPlaceholder;
   private String contactEmailAddr;
   private Boolean informSignerToSign;
   private Boolean informSignerAtEnd;
   private Long procurementId;
   private String mailsubject;
   private String mailsender;
   private String mailtext;
   private String mailLanguage;
   
   /**
    * Names of methods rather than fields; getOptionalAttributes returns this array itself.
    */
   private static final String[] methodNames = {"getWorkflowStepSignerName", "getContactEmailAddress", "isWorkflow", "getUniqueIdentifier"}; 
 
   @Override
   public String[] defAttributes() { return attributeNames; }
   
   @Override
   public boolean isPersistent() { return false; }
   
   @Override
   public boolean isSingleKey() {return false;}
   
   /**
    * One-line summary of the identifying fields, starting with a space; null fields print as
    * "null", e.g. type 2 with only an email gives " signerType=2, userIdId=null, userGroupId=null,
    * ...".
    */
   public String describeKeyFields() {
   	return " signerType=" + workflSignerTypeId + ", userIdId=" + userIdId + ", userGroupId=" + userGroupId + 
   			", extUserName=" + extUserName + ", extUserGroup=" + extUserGroup + ", emailAddress=" + emailAddress; 
   }
   
   /**
    * Joins the name, identity fields, contact data and the four flags into a comma-separated
    * string. When isPersistent is true, appendWorkflowStepId writes the step id first, so the text
    * starts "workflowStepId=12, signerName=...". toString always passes true.
    */
   public String toDetailString(boolean isPersistent)
   {
		StringBuilder detailStr = new StringBuilder();
		if (isPersistent) appendWorkflowStepId(detailStr);
		detailStr.append("signerName="); detailStr.append(signerName);
		detailStr.append(", signerType="); detailStr.append(workflSignerTypeId);
		detailStr.append(", userIdId="); detailStr.append(userIdId);
		detailStr.append(", userGroupId="); detailStr.append(userGroupId); 		
		detailStr.append(", extUserName="); detailStr.append(extUserName);
		detailStr.append(", extUserGroup="); detailStr.append(extUserGroup);
		detailStr.append(", emailAddress="); detailStr.append(emailAddress);
		detailStr.append(", contactEmailAddr="); detailStr.append(contactEmailAddr);
		detailStr.append(", mobilePhoneNr="); detailStr.append(mobilePhoneNr);
		detailStr.append(", isSubstitute="); detailStr.append(isSubstitute);
		detailStr.append(", isExtern="); detailStr.append(isExtern);
		detailStr.append(", isDelegate="); detailStr.append(isDelegate);
		detailStr.append(", isPlaceholder="); detailStr.append(isPlaceholder);
		return detailStr.toString();
   }
   
	/**
	 * Appends the step id followed by ", " so that the next append in toDetailString can start
	 * directly with "signerName=".
	 */
	protected void appendWorkflowStepId(StringBuilder detailStr) 
	{
		detailStr.append("workflowStepId="); detailStr.append(workflowStepId);
		detailStr.append(", ");
	}
	
	/**
	 * Returns the first non-null value of signerName, extUserName, extUserGroup and emailAddress,
	 * in that order. An empty string counts as set, so a signerName of "" wins over a filled email
	 * address. Returns null when all four are null.
	 */
	public String getDisplayName()
	{
		if (signerName != null) return signerName;
		if (extUserName != null) return extUserName;
		if (extUserGroup != null) return extUserGroup;
		if (emailAddress != null) return emailAddress;
		return null;
	}

	public Long getWorkflowStepId() {
		return workflowStepId;
	}

	public void setWorkflowStepId(Long workflowStepId) {
		this.workflowStepId = workflowStepId;
	}

	public Long getWorkflSignerTypeId() {
		return workflSignerTypeId;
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

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public String getExtUserGroup() {
		return extUserGroup;
	}

	public void setExtUserGroup(String extUserGroup) {
		this.extUserGroup = extUserGroup;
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

	public String getContactEmailAddr() {
		return contactEmailAddr;
	}

	public void setContactEmailAddr(String contactEmailAddr) {
		this.contactEmailAddr = contactEmailAddr;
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
	
	/**
	 * A delegate flag that was never set gives false here, whereas getIsDelegate returns the null
	 * itself.
	 */
	public boolean isDelegateEnabled()
	{
		return isDelegate == null ? false : isDelegate.booleanValue();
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

	/**
	 * Unlike isDelegateEnabled, null means true here; only an explicit Boolean.FALSE yields false.
	 */
	public boolean isInformSignerToSign() {
		return informSignerToSign == null || informSignerToSign.booleanValue();
	}

	public void setInformSignerToSign(Boolean informSignerToSign) {
		this.informSignerToSign = informSignerToSign;
	}

	public Boolean getInformSignerAtEnd() {
		return informSignerAtEnd;
	}

	public void setInformSignerAtEnd(Boolean informSignerAtEnd) {
		this.informSignerAtEnd = informSignerAtEnd;
	}

	public String getSignerName()
	{
		return signerName;
	}

	public void setSignerName(String signerName)
	{
		this.signerName = signerName;
	}

	public String getSignerFirstName()
	{
		return signerFirstName;
	}

	public void setSignerFirstName(String signerFirstName)
	{
		this.signerFirstName = signerFirstName;
	}

	public String getSignerLastName()
	{
		return signerLastName;
	}

	public void setSignerLastName(String signerLastName)
	{
		this.signerLastName = signerLastName;
	}

	public String getSignerTitle()
	{
		return signerTitle;
	}

	public void setSignerTitle(String signerTitle)
	{
		this.signerTitle = signerTitle;
	}

	/**
	 * @return the signerCompany
	 */
	public String getSignerCompany() {
		return signerCompany;
	}

	/**
	 * @return the procurementId
	 */
	public Long getProcurementId() {
		return procurementId;
	}

	/**
	 * @param procurementId the procurementId to set
	 */
	public void setProcurementId(Long procurementId) {
		this.procurementId = procurementId;
	}

	/**
	 * @return the mailsubject
	 */
	public String getMailsubject() {
		return mailsubject;
	}

	/**
	 * @param mailsubject the mailsubject to set
	 */
	public void setMailsubject(String mailsubject) {
		this.mailsubject = mailsubject;
	}

	/**
	 * @return the mailsender
	 */
	public String getMailsender() {
		return mailsender;
	}

	/**
	 * @param mailsender the mailsender to set
	 */
	public void setMailsender(String mailsender) {
		this.mailsender = mailsender;
	}

	/**
	 * @return the mailtext
	 */
	public String getMailtext() {
		return mailtext;
	}

	/**
	 * @param mailtext the mailtext to set
	 */
	public void setMailtext(String mailtext) {
		this.mailtext = mailtext;
	}

	/**
	 * @return the mailLanguage
	 */
	public String getMailLanguage() {
		return mailLanguage;
	}

	/**
	 * @param mailLanguage the mailLanguage to set
	 */
	public void setMailLanguage(String mailLanguage) {
		this.mailLanguage = mailLanguage;
	}

	/**
	 * Compares identities in order of precedence: user ids if both sides have one, else user
	 * groups, else email addresses, else, for signer type 3, the type and the signer name. The
	 * first pair present on both sides decides alone, so users 7 and 8 with the same email give
	 * false. otherSigner must be non-null, and workflSignerTypeId must be set when no pair is
	 * present on both sides, because it is unboxed.
	 */
	public boolean isSameSigner(WorkflStepSigner otherSigner) 
	{
		if (userIdId != null && otherSigner.userIdId != null) {
			return userIdId.equals(otherSigner.userIdId);
		} else if (userGroupId != null && otherSigner.userGroupId != null) {
			return userGroupId.equals(otherSigner.userGroupId);
		} else if (emailAddress != null && otherSigner.emailAddress != null) {
			return emailAddress.equals(otherSigner.emailAddress);
		} else if (workflSignerTypeId.intValue() == 3) {
			return workflSignerTypeId.equals(otherSigner.workflSignerTypeId) && getSignerName().equals(otherSigner.getSignerName());
		} else {
			return false;
		}
	}
	
	@Override
	public String toString()
	{
		return toDetailString(true);
	}

	/**
	 * Prefers contactEmailAddr and falls back to emailAddress when StringUtil.isNullOrEmpty is
	 * true for it; emailAddress is returned as it is, even if it is null.
	 */
	public String getEffectiveEmailAddress() 
	{
		if (StringUtil.isNullOrEmpty(contactEmailAddr)) return emailAddress;
		else return contactEmailAddr;
	}
	
	/**
	 * Returns Boolean.FALSE no matter what state the object is in.
	 */
	public Boolean getFalseFlag() {
		return Boolean.FALSE;
	}

	/**
	 * Hands the caller the methodNames array itself, not a copy.
	 */
	@Override
	public String[] getOptionalAttributes() {
		return methodNames;
	}

	/**
	 * The signer's role and place in the order, recorded in the workflow history.
	 */
	private String signerRole;
	private Integer signerOrder;

	public String getSignerRole() {
		return signerRole;
	}

	public void setSignerRole(String signerRole) {
		this.signerRole = signerRole;
	}

	public Integer getSignerOrder() {
		return signerOrder;
	}

	public void setSignerOrder(Integer signerOrder) {
		this.signerOrder = signerOrder;
	}

	/**
	 * Separate from procurementId: each of the two has its own field and accessors, and
	 * attributeNames lists only procurationId.
	 */
	private Long procurationId;

	public void setSignerCompany(String signerCompany) {
		this.signerCompany = signerCompany;
	}

	public Long getProcurationId() {
		return procurationId;
	}

	public void setProcurationId(Long procurationId) {
		this.procurationId = procurationId;
	}
}
