package welroren.secsignersigg;

import java.util.Date;

/**
 * A business object whose audit attributes "DateCreated", "DateChanged", "CreatedBy" and
 * "ModifiedBy" are the start date, end date, type id and tertiary id that
 * {@link BaseDao#setAuditFields} and {@link BaseDao#setModifiedFields} write. A business object
 * that keeps one of them in its own field overrides its accessors.
 */
public abstract class AuditedBusinessObject extends BusinessObject {

	/**
	 * Changing this value makes previously serialized objects fail to deserialize.
	 */
	private static final long serialVersionUID = 20261213001L;

	/**
	 * Each audit accessor shares storage with a base field. Setting a creation date overwrites the
	 * start date, and the reverse.
	 */
	public Date getDateCreated() {
		return getStartDate();
	}

	public void setDateCreated(Date dateCreated) {
		setStartDate(dateCreated);
	}

	public Date getDateChanged() {
		return getEndDate();
	}

	public void setDateChanged(Date dateChanged) {
		setEndDate(dateChanged);
	}

	/**
	 * The user ids share storage with the type id and the tertiary id, so the two never hold
	 * different values.
	 */
	public Long getCreatedBy() {
		return getTypeId();
	}

	public void setCreatedBy(Long createdBy) {
		setTypeId(createdBy);
	}

	public Long getModifiedBy() {
		return getTertiaryId();
	}

	public void setModifiedBy(Long modifiedBy) {
		setTertiaryId(modifiedBy);
	}
}
