package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Parent class for condition history<br>
 * 
 */
public abstract class EmailConditionHistory extends AuditedBusinessObject {
	private static final long serialVersionUID = 100010L;

	private Long userId;
	private Long userGroupId;
	private String path;
	private Long superConditionId;
	private Integer signatureMode;
	private Long senderUserId;
	private Long orgId;

	/**
	 * {@summary Copy the content of a condition into this expired condition.}
	 * 
	 * @param condition the condition content
	 * @param endDate the date of expiry
	 */
	public void copyFrom(EmailCondition condition, Date endDate) {
		// Copies every field of the condition and records the condition's ID as the former ID. The
		// end date comes from the caller.
		setFormerId(condition.getId());
		setDescription(condition.getDescription());
		setUserId(condition.getUserId());
		setUserGroupId(condition.getUserGroupId());
		setPath(condition.getPath());
		setSuperConditionId(condition.getSuperConditionId());
		setSignatureMode(condition.getSignatureMode());
		setSenderUserId(condition.getSenderUserId());
		setEndDate(endDate);
		// This setter is overridable, so the subclass may store the value in its own field.
		setOrgId(condition.getOrgId());
	}

	/**
	 * {@summary Check if all required arguments are present.}
	 */
	@Override
	public void validate() throws LengthLimitException {
		// The end date is reported as the "DateChanged" attribute.
		checkRequired("Description", getDescription());
		checkRequired("FormerId", getFormerId());
		checkRequired("DateChanged", getEndDate());
		checkRequired("orgId", getOrgId());
	}

	/**
	 * {@summary Get the former condition Id for this expired condition}.
	 * 
	 * @return the former condition Id
	 */
	public abstract Long getFormerId();

	/**
	 * {@summary Set the former condition Id for this expired condition}.
	 * 
	 * @param id former condition Id for this expired condition
	 */
	public abstract void setFormerId(Long id);

	/**
	 * {@summary Set the ID of the user for which this condition was defined}.
	 * 
	 * @param userId ID of the user for which this condition was defined
	 */
	public void setUserId(Long userId) {
		this.userId = userId;
	}

	/**
	 * {@summary Set the ID of the user group for which this condition was
	 * defined}.
	 * 
	 * @param groupId ID of the user group for which this condition was defined
	 */
	public void setUserGroupId(Long groupId) {
		this.userGroupId = groupId;
	}

	/**
	 * {@summary Set the path for which this condition was defined}.
	 * 
	 * @param path the path for which this condition was defined
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * {@summary Set the ID of the super condition}.
	 * 
	 * @param ruleId ID of the super condition
	 */
	public void setSuperConditionId(Long ruleId) {
		this.superConditionId = ruleId;
	}

	/**
	 * {@summary Set the signature mode}.
	 * 
	 * @param morb Signature mode to set
	 */
	public void setSignatureMode(Integer morb) {
		this.signatureMode = morb;
	}

	/**
	 * {@summary Set the ID of the sender user}.
	 * 
	 * @param senderUserId ID of the sender user
	 */
	public void setSenderUserId(Long senderUserId) {
		this.senderUserId = senderUserId;
	}

	/**
	 * {@summary Get the ID of the organization for which this condition was
	 * defined}.
	 * 
	 * @return ID of the organization for which this condition was defined
	 */
	public Long getOrgId() {
		return orgId;
	}

	/**
	 * {@summary Set the ID of the organization for which this condition was
	 * defined}.
	 * 
	 * @param orgId ID of the organization for which this condition was defined
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}


	public Long getUserId() {
		return userId;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public String getPath() {
		return path;
	}

	public Long getSuperConditionId() {
		return superConditionId;
	}

	public Integer getSignatureMode() {
		return signatureMode;
	}

	public Long getSenderUserId() {
		return senderUserId;
	}
}
