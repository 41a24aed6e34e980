/*
 * Records one history entry for a soft sign unit: the unit, its organisation, the user who
 * triggered the entry, an active flag and an optional revocation reason type. It builds on
 * AuditedBusinessObject, from which the description used in validate comes. The trigger user can
 * be read and written under two accessor names that share one field.
 */
package welroren.ca.certmanage.bo;


import welroren.bo.BoErrorType;
import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SoftSignUnitHist extends AuditedBusinessObject {

	private static final long serialVersionUID = 20240611001L;

	private Long softSignUnitId;
	private Long orgId;
	private Long triggerUserId;
	private Boolean active;
	private Long revocReasonTypeId;

	/**
	 * Seven names; DateCreated and Description have no field in this class, and getDescription,
	 * used by validate, is inherited.
	 */
	private static final String[] attributeNames = { "softSignUnitID", "OrgId", "TriggerUserIdId", "active",
			"revocReasonTypeId", "DateCreated", "Description" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * The three ids and the flag are required and checked in that order, stopping at the first
	 * null; revocReasonTypeId may stay null, and a description passes when null or at most 255
	 * characters long.
	 */
	@Override
	public void validate() throws LengthLimitException {
		String val;

		if (getSoftSignUnitId() == null)
			throw new LengthLimitException(this, "SoftSignUnitID", BoErrorType.REQUIRED);
		if (getOrgId() == null)
			throw new LengthLimitException(this, "OrgId", BoErrorType.REQUIRED);
		if (getTriggerUserId() == null)
			throw new LengthLimitException(this, "TriggerUserIdId", BoErrorType.REQUIRED);
		if (getActive() == null)
			throw new LengthLimitException(this, "Active", BoErrorType.REQUIRED);
		val = getDescription();
		if ((val != null) && (val.length() > 255))
			throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG);

	}

	public Long getSoftSignUnitId() {
		return softSignUnitId;
	}

	public void setSoftSignUnitId(Long softSignUnitId) {
		this.softSignUnitId = softSignUnitId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getTriggerUserId() {
		return triggerUserId;
	}

	public void setTriggerUserId(Long triggerUserId) {
		this.triggerUserId = triggerUserId;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Boolean getActive() {
		return active;
	}

	public void setRevocReasonTypeId(Long revReasonId) {
		this.revocReasonTypeId = revReasonId;
	}

	public Long getRevocReasonTypeId() {
		return revocReasonTypeId;
	}

	/** The column TriggerUserIdId holds the trigger user. */
	public Long getTriggerUserIdId() {
		return triggerUserId;
	}

	/**
	 * Writes the same triggerUserId field as setTriggerUserId, so the two setter names are
	 * interchangeable.
	 */
	public void setTriggerUserIdId(Long triggerUserIdId) {
		this.triggerUserId = triggerUserIdId;
	}
	
}
