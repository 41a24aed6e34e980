package welroren.secpki.bo;

import java.util.Date;

/**
 * Condition for email encryption, inherits from EmailCondition
 * 
 */

public class EmailEncrCon extends EmailCondition {

	/**
	 * Adds nothing to EmailCondition; a separate type is used to tell encryption conditions apart.
	 */
	private static final long serialVersionUID = 100003L;


	public Date getDateCreated() {
		return getStartDate();
	}

	public void setDateCreated(Date dateCreated) {
		setStartDate(dateCreated);
	}

	public Long getCreatedBy() {
		return getTypeId();
	}

	public void setCreatedBy(Long createdBy) {
		setTypeId(createdBy);
	}
}
