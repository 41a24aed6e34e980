/*
 * Describes an access type by a description, which is required and may have at most 100
 * characters. The type is not single-keyed.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class WorkflAccessType extends BusinessObject {
	private static final long serialVersionUID = 20200904001L;
	private Integer accessTypeId;
	
	private static final String[] attributeNames = {
			"description"
		};
		
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public boolean isSingleKey() {
		return false;
	}
	
	@Override
	public void validate() throws LengthLimitException {
		String description = getDescription();
		if (description == null) {
			throw new LengthLimitException(this, "Description", BoErrorType.REQUIRED);
		}
		
		if (description.length() > 100) {
			throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG);
		}
	}
	

	
	/***  Data-handling *********************************************************/
	
	public Integer getAccessTypeId() {
		return accessTypeId;
	}
}
