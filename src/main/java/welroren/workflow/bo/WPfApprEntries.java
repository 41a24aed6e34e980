/*
 * Holds one name/value entry tied to an approval by approvalID. Its attributes are listed in
 * attributeNames for the BusinessObject base. validate requires approvalID and name but lets value
 * stay null. getName2 and setName2 read and write the same name field as getName and setName.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class WPfApprEntries extends BusinessObject {
	private static final long serialVersionUID = 20240923001L;
	private Long approvalID;
	private String name;
	private String value;

	private static final String[] attributeNames = {
		"approvalID",
		"name",
        "value"
	};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * Checks approvalID before name, so when both are null the exception names approvalID; an
	 * empty name passes because only null is tested.
	 */
	@Override
	public void validate() throws LengthLimitException {
		if (this.getApprovalID() == null) {
			throw new LengthLimitException(this, "approvalID", BoErrorType.REQUIRED);
		}
		if (this.getName() == null) {
			throw new LengthLimitException(this, "name", BoErrorType.REQUIRED);
		}
	}
	
	public Long getApprovalID() {
		return approvalID;
	}
	public void setApprovalID(Long approvalID) {
		this.approvalID = approvalID;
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
