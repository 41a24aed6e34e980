package welroren.secpki.bo;

import welroren.secsignersigg.AuditedBusinessObject;

public class SmsHistory extends AuditedBusinessObject {
 
    /**
	 * The serial#
	 */
	private static final long serialVersionUID = 20230417001L;

	/**
     * names of the persistent entries 
     */
    private static final String[] attributeNames = { 
        "orgID", "userIdId", "userName", "dateCreated", 
        "firstName", "lastName", "emailAddress", "department",
        "portfolioId", "mobilePhoneNr", "workflowStepId", 
        "wflActionTypeId", "status"
    };
    
    /**
     * Most fields have setters only. Status and mobilePhoneNr are the only ones that can be read
     * back.
     */
    private Long orgId;
    private Long userId;
    private String userName;
    private String firstName;
    private String lastName;
    private String emailAddress;
    private String department;
    private Long portfolioId; 
    private Long workflowStepId;
    /**
     * Typed Integer, while workflowStepId is a Long, and the persistence layer must keep this
     * distinction.
     */
    private Integer wflActionTypeId;
    private String status;
    /**
     * A mobile number is held here, so personal data is stored together with the name and email
     * fields.
     */
    private String mobilePhoneNr;


    @Override
    public String[] defAttributes() {
        return attributeNames;
    }


	/**
	 * @param orgId the orgId to set
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * @param userId the userId to set
	 */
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

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
        this.userName = userName;
	}

	/**
	 * @param firstName the firstName to set
	 */
	public void setFirstName(String firstName) {
        this.firstName = firstName;
	}

	/**
	 * @param lastName the lastName to set
	 */
	public void setLastName(String lastName) {
        this.lastName = lastName;
	}

	/**
	 * @param emailAddress the emailAddress to set
	 */
	public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
	}

	/**
	 * @param department the department to set
	 */
	public void setDepartment(String department) {
        this.department = department;
	}

	/**
	 * @param portfolioId the portfolioId to set
	 */
	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}


	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}


	/**
	 * @param workflowStepId the workflowStepId to set
	 */
	public void setWorkflowStepId(Long workflowStepId) {
		this.workflowStepId = workflowStepId;
	}

	/**
	 * @param wflActionTypeId the wflActionTypeId to set
	 */
	public void setWflActionTypeId(Integer wflActionTypeId) {
		this.wflActionTypeId = wflActionTypeId;
	}


	/**
	 * @return the mobilePhoneNr
	 */
	public String getMobilePhoneNr() {
		return mobilePhoneNr;
	}

	/**
	 * @param mobilePhoneNr the mobilePhoneNr to set
	 */
	public void setMobilePhoneNr(String mobilePhoneNr) {
        this.mobilePhoneNr = mobilePhoneNr;
	}






	public Long getOrgID() {
		return orgId;
	}

	public String getUserName() {
		return userName;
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

	public Integer getWflActionTypeId() {
		return wflActionTypeId;
	}
}
