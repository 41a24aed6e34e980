/*
 * Holds a bulk signing process record whose only listed attribute is its creation date. The
 * start-date overrides and getDateCreated/setDateCreated read and write the same dateCreated
 * field, so validate's check on getStartDate sees a value set through either setter.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class BulkSignProcess extends BusinessObject {

	private static final long serialVersionUID = 20240708001L;

	private Long bulkSignProcessId;
	private Date dateCreated;

	private static final String[] attributeNames = { "dateCreated" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException {
		// The missing date is reported under "dateCreated", the attribute name, although
		// getStartDate is what is checked.
		if (getStartDate() == null)
			throw new LengthLimitException(this, "dateCreated",
				BoErrorType.REQUIRED);
	}

	public Long getBulkSignProcessId() {
		return bulkSignProcessId;
	}

	@Override
	public Date getStartDate() {
		return dateCreated;
	}

	@Override
	public void setStartDate(Date dateCreated) {
		this.dateCreated = dateCreated;
	}


	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
}
