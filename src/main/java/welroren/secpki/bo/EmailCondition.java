package welroren.secpki.bo;

import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Parent class for conditions<br>
 * 
 */
public abstract class EmailCondition extends AuditedBusinessObject {
	
	private static final long serialVersionUID = 100007L;

	private Long userId;
	private Long userGroupId;
	private String path;
	private Long superConditionId;
	private Integer signatureMode;
	private Long senderUserId;
	private Long orgId;

	/**
	 * Subclasses can replace this protected array; the history subclass defines its own list.
	 */
	protected static String[] attributeNames = { "Description", "UserId",
			"UserGroupId", "Path", "SuperConditionId",
			"SignatureMode", "SenderUserId", "DateCreated", "orgId",
			"createdBy" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * {@summary Check if required arguments are available.}
	 */
	@Override
	public void validate() throws LengthLimitException {
		// Only the description and organization are required; all the IDs and the path are
		// optional.
		checkRequired("description", getDescription());
		checkRequired("orgId", getOrgId());
	}

	/**
	 * {@summary Get the ID of the user for which this condition is defined.}
	 * 
	 * @return the ID of the user for which this condition is defined
	 */
	public Long getUserId() {
		return userId;
	}

	/**
	 * {@summary Set the ID of the user for which this condition is defined.}
	 * 
	 * @param userId ID of the user for which this condition is defined
	 */
	public void setUserId(Long userId) {
		this.userId = userId;
	}

	/**
	 * {@summary Get the ID of the user group for which this condition is
	 * defined}.
	 * 
	 * @return the ID of the user group for which this condition is defined
	 */
	public Long getUserGroupId() {
		return userGroupId;
	}

	/**
	 * {@summary Set the ID of the user group for which this condition is
	 * defined}.
	 * 
	 * @param groupId ID of the user group for which this condition is defined
	 */
	public void setUserGroupId(Long groupId) {
		this.userGroupId = groupId;
	}

	/**
	 * {@summary Get the path for which this condition is defined}.
	 * 
	 * @return the path for which this condition is defined
	 */
	public String getPath() {
		return path;
	}

	/**
	 * {@summary Set path for which this condition is defined}.
	 * 
	 * @param path the path for which this condition is defined
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * {@summary Get the ID of the super condition}.
	 * 
	 * @return ID of the super condition
	 */
	public Long getSuperConditionId() {
		return superConditionId;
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
	 * {@summary Get the signature mode.}
	 * 
	 * @return signature mode
	 */
	public Integer getSignatureMode() {
		return signatureMode;
	}

	/**
	 * {@summary Set the signature mode.}
	 * 
	 * @param signatureMode Signature mode to set
	 */
	public void setSignatureMode(Integer signatureMode) {
		this.signatureMode = signatureMode;
	}

	/**
	 * {@summary Get the ID of the sender user for which this condition is
	 * defined}.
	 * 
	 * @return ID of the sender user for which this condition is defined
	 */
	public Long getSenderUserId() {
		return senderUserId;
	}

	/**
	 * {@summary Set the ID of the sender user for which this condition is
	 * defined}.
	 * 
	 * @param senderUserId ID of the sender user for which this condition is defined
	 */
	public void setSenderUserId(Long senderUserId) {
		this.senderUserId = senderUserId;
	}

	/**
	 * {@summary Get the ID of the organization for which this condition is
	 * defined}.
	 * 
	 * @return ID of the organization for which this condition is
	 * defined
	 */
	public Long getOrgId() {
		return orgId;
	}

	/**
	 * {@summary Set the ID of the organization for which this condition is
	 * defined}.
	 * 
	 * @param orgId ID of the organization for which this condition is defined
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * {@summary Get the condition text}, which is stored as the description.
	 * 
	 * @return the condition text
	 */
	@Override
	public String getCondition() {
		return getDescription();
	}

	/**
	 * {@summary Set the condition text}, which is stored as the description.
	 * 
	 * @param condition the condition text
	 */
	public void setCondition(String condition) {
		setDescription(condition);
	}

}
