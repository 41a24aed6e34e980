/*
 * Audited data holder for one remote signature history row, combined with user names, email,
 * department, provider, action and workflow ids and an SMS count. Each listed attribute has a
 * field except dateCreated. Its id name is username, isSingleKey and isPersistent both return
 * false, and it has no validate of its own.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.AuditedBusinessObject;

public class RemSigHstryView extends AuditedBusinessObject {

    private static final long serialVersionUID = 20210525001L;
    /**
     * RemSigHstryConf's default export columns use lower-case names such as useridid, and they
     * include actiontypedesc, which has no attribute in this list.
     */
    private static final String[]attributeNames = { 
            "username"
            , "userIdId"
            , "dateCreated"
            , "browserIpAddr"
            , "browserUserAgent"
            , "signatureType"
            , "documentName"
            , "remSigProvTypeId"
            , "remSigActionTypeId"
            , "shortname"
            , "orgId"   
            , "firstName"
            , "lastName"
            , "emailAddress"
            , "department"
            , "portfolioId"
            , "workflowStepId"
            , "wflActionTypeId"
            , "actionTypeId"
            , "identificationType"
            , "smsCount"
    };
    private String username;
    private Long userIdId;
    private Long remSigProvTypeId;
    private Long remSigActionTypeId;
    private Long orgId;
    private String browserIpAddr;
    private String browserUserAgent;
    private String signatureType;
    private String documentName;
    private Long portfolioId;
    private Long workflowStepId;
    private Long wflActionTypeId;
    private Long actionTypeId;
    private String identificationType;
    /**
     * This one field backs setShortname and the overridden getShortName/setShortName, so either
     * setter spelling changes the same value. The attribute list calls it shortname.
     */
    private String shortname;
    /**
     * The count is a nullable Integer, so it stays null rather than zero until it is set.
     */
    private Integer smsCount;
    private String firstName;
    private String lastName;
    private String emailAddress;
    private String department;
    
    @Override
    public String[] defAttributes() {
        return attributeNames;
    }
    
    /**
     * The id name is username alone; userIdId is not part of it.
     */
    @Override
    public String getIdName() {
        return "username";
    }
    
    @Override
    public boolean isSingleKey() {
        return false;
    }
    
    @Override
    public boolean isPersistent() {
        return false;
    }
    
    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }
    
    public void setRemSigProvTypeId(Long remSigProvTypeId) {
        this.remSigProvTypeId = remSigProvTypeId;
    }
    
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Long getRemSigActionTypeId() {
        return remSigActionTypeId;
    }

    public void setRemSigActionTypeId(Long remSigActionTypeId) {
        this.remSigActionTypeId = remSigActionTypeId;
    }
 
    public void setBrowserIpAddr(String browserIpAddr) {
        this.browserIpAddr = browserIpAddr;
    }

    public void setBrowserUserAgent(String browserUserAgent) {
        this.browserUserAgent = browserUserAgent;
    }
    public void setSignatureType(String signatureType) {
        this.signatureType = signatureType;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }
    
    public void setPortfolioId(Long portfolioId) {
        this.portfolioId = portfolioId;
    }

    public void setShortname(String shortname) {
        this.shortname = shortname;
    }

    /**
     * These overrides replace the inherited short name accessors, so for this class the short name
     * is always the shortname field.
     */
    @Override
    public String getShortName() {
        return shortname;
    }

    @Override
    public void setShortName(String shortName) {
        this.shortname = shortName;
    }

    public void setSmsCount(Integer smsCount) {
        this.smsCount = smsCount;
    }
    
    public void setWflActionTypeId(Long wflActionTypeId) {
        this.wflActionTypeId = wflActionTypeId;
    }

    public void setWorkflowStepId(Long workflowStepId) {
        this.workflowStepId = workflowStepId;
    }

    public Long getActionTypeId() {
        return actionTypeId;
    }

    public void setActionTypeId(Long actionTypeId) {
        this.actionTypeId = actionTypeId;
    }

    public void setIdentificationType(String identificationType) {
        this.identificationType = identificationType;
    }

    public String getUsername() {
        return username;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public String getBrowserIpAddr() {
        return browserIpAddr;
    }

    public String getBrowserUserAgent() {
        return browserUserAgent;
    }

    public String getSignatureType() {
        return signatureType;
    }

    public String getDocumentName() {
        return documentName;
    }

    public Long getRemSigProvTypeId() {
        return remSigProvTypeId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getDepartment() {
        return department;
    }

    public Long getPortfolioId() {
        return portfolioId;
    }

    public Long getWorkflowStepId() {
        return workflowStepId;
    }

    public Long getWflActionTypeId() {
        return wflActionTypeId;
    }

    public String getIdentificationType() {
        return identificationType;
    }

    public Integer getSmsCount() {
        return smsCount;
    }
}
