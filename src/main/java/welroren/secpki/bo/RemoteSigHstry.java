/*
 * Business object for one remote signature history entry. It holds a signing process id, provider,
 * action and organisation ids, user details, browser data, document name, signature type and
 * workflow ids. dateCreated is kept as a String, set either directly or from a Date through
 * setSignatureDate. It has no validation or id name of its own.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BusinessObject;

public class RemoteSigHstry extends BusinessObject {

    private static final long serialVersionUID = 20210525001L;
    /**
     * The organisation attribute is spelled orgID, matching getOrgID, while its setter is
     * setOrgId. department and wflActionTypeId are listed here even though their fields are
     * declared further down.
     */
    private static final String[]attributeNames = { 
              "remoteSignProcId"
            , "remSigProvTypeId"
            , "remSigActionTypeId"
            , "orgID"   
            , "userIdId"
            , "userName"
            , "dateCreated"
            , "browserIpAddr"
            , "browserUserAgent"
            , "signatureType"
            , "documentName"
            , "firstName"
            , "lastName"
            , "emailAddress"
            , "department"
            , "portfolioId"
            , "wflActionTypeId"
            , "workflowStepId"
    };

    private String remoteSignProcId;
    private Long remSigProvTypeId;
    private Long remSigActionTypeId;
    private Long orgId;
    private Long userIdId;
    private String userName;
    /**
     * dateCreated is held as text. setDateCreated stores its argument as given, while
     * setSignatureDate formats a Date into it.
     */
    private String dateCreated;
    private String browserIpAddr;
    private String browserUserAgent;
    private String signatureType;
    private String documentName;
    private String firstName;
    private String lastName;
    private String emailAddress;
    private Long portfolioId;
    private Integer sequenceNumber;
    private Long workflowStepId;

    public RemoteSigHstry() {
        super();
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }
    
    public void setRemoteSignProcId(String remoteSignProcId) {
        this.remoteSignProcId = remoteSignProcId;
    }

    public void setRemSigProvTypeId(Long remSigProvTypeId) {
        this.remSigProvTypeId = remSigProvTypeId;
    }

    public void setRemSigActionTypeId(Long remSigActionTypeId) {
        this.remSigActionTypeId = remSigActionTypeId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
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

    /**
     * The text is stored without checks, so a value set here need not follow the format that
     * setSignatureDate writes.
     */
    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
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
    
    public void setSignatureType(String signatureType) {
        this.signatureType = signatureType;
    }

    public void setPortfolioId(Long portfolioId) {
        this.portfolioId = portfolioId;
    }

    public void setSequenceNumber(Integer sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setWorkflowStepId(Long workflowStepId) {
        this.workflowStepId = workflowStepId;
    }

    /**
     * This field is declared among the methods, but it is an ordinary instance field listed as
     * department.
     */
    private String department;

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    /** Sets the creation date of the entry to the time of the signature, in the JDBC timestamp form, which sorts by time. */
    public void setSignatureDate(java.util.Date signatureDate) {
        // Timestamp.toString renders the instant in the JVM default time zone, with fractional
        // seconds cut of trailing zeros but keeping at least one digit. For example, 500 ms past a
        // whole second prints as .5, and an exact second prints as .0. A null date clears
        // dateCreated instead of throwing.
        this.dateCreated = signatureDate == null ? null : new java.sql.Timestamp(signatureDate.getTime()).toString();
    }

    private Long wflActionTypeId;

    public Long getWflActionTypeId() {
        return wflActionTypeId;
    }

    public void setWflActionTypeId(Long wflActionTypeId) {
        this.wflActionTypeId = wflActionTypeId;
    }

    public String getRemoteSignProcId() {
        return remoteSignProcId;
    }

    public Long getRemSigProvTypeId() {
        return remSigProvTypeId;
    }

    public Long getRemSigActionTypeId() {
        return remSigActionTypeId;
    }

    public Long getOrgID() {
        return orgId;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public String getUserName() {
        return userName;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public String getBrowserIpAddr() {
        return browserIpAddr;
    }

    public String getSignatureType() {
        return signatureType;
    }

    public String getDocumentName() {
        return documentName;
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

    public Long getPortfolioId() {
        return portfolioId;
    }

    public Long getWorkflowStepId() {
        return workflowStepId;
    }
}
