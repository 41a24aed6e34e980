/*
 * Holds one name/value entry tied to a workflow history record by workflowHistoryID, in the same
 * shape as WPfApprEntries. validate requires workflowHistoryID and name and leaves value optional.
 * getName2 and setName2 are aliases for the name field, so either setter overwrites what the other
 * wrote.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class WRejHistEntries extends BusinessObject {
	private static final long serialVersionUID = 20240923001L;
	private Long workflowHistoryID;
	private String name;
	private String value;

	private static final String[] attributeNames = {
		"workflowHistoryID",
		"name",
        "value"
	};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * Reports only the first missing field: workflowHistoryID is tested before name, and an empty
	 * string counts as present.
	 */
	@Override
	public void validate() throws LengthLimitException {
		if (this.getWorkflowHistoryID() == null) {
			throw new LengthLimitException(this, "workflowHistoryID", BoErrorType.REQUIRED);
		}
		if (this.getName() == null) {
			throw new LengthLimitException(this, "name", BoErrorType.REQUIRED);
		}
	}
	
	public Long getWorkflowHistoryID() {
		return workflowHistoryID;
	}
	public void setWorkflowHistoryID(Long workflowHistoryID) {
		this.workflowHistoryID = workflowHistoryID;
	}
	
	public String getName() {
		return name;
	}
	@Override
	public String getName2() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	@Override
	public void setName2(String name) {
		this.name = name;
	}
    
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
