package welroren.secpki.bo;


/**
 * History for email encryption condition, inherits from EmailConditionHistory
 * 
 */
public class EmailEncrConHist extends EmailConditionHistory {

	private static final long serialVersionUID = 100005L;

	private Long emailEncrConId;
	/**
	 * This field hides the orgId field of the parent class; the getter and setter below use only
	 * this field.
	 */
	private Long orgId;

	/**
	 * Starts with the former condition ID and adds "DateChanged" for the end date.
	 */
	private static String[] attributeNames = { "EmailEncrConId",
			"Description", "UserId", "UserGroupId", "Path",
			"SuperConditionId", "SignatureMode", "SenderUserId",
			"DateChanged", "DateCreated", "orgId", "createdBy" };

	/**
	 * {@summary Get the old email encrypt condition Id}.
	 * 
	 * @return email encrypt condition Id
	 */
	@Override
	public Long getFormerId() {
		return emailEncrConId;
	}

	/**
	 * {@summary Set the old email encrypt condition Id}.
	 * 
	 * @param id
	 *            email encrypt condition Id
	 */
	@Override
	public void setFormerId(Long id) {
		this.emailEncrConId = id;
	}

	/**
	 * {@summary Get the former ID of the organization for which the expired
	 * email encrypt condition has been defined}.
	 * 
	 * @return ID of the organization
	 */
	@Override
	public Long getOrgId() {
		return orgId;
	}

	/**
	 * {@summary Set the former ID of the organization for which the expired
	 * email encrypt condition has been defined}.
	 * 
	 * @param org_id
	 *            ID of the organization the expired email encrypt condition has been defined
	 */
	@Override
	public void setOrgId(Long org_id) {
		this.orgId = org_id;
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}


	public Long getEmailEncrConId() {
		return emailEncrConId;
	}

	public void setEmailEncrConId(Long emailEncrConId) {
		this.emailEncrConId = emailEncrConId;
	}
}
