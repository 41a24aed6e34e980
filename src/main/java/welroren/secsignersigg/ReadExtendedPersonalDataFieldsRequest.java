/*
 * Request carrying one person data type id, null until set, plus a constant request name; error
 * replies are ExtPersonDataResponse objects holding the given code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ReadExtendedPersonalDataFieldsRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100007L;
	
	/**
	 * Boxed Integer: null means no id was supplied, which is distinct from 0.
	 */
	private Integer personDataTypeId;
	
	public void setPersonDataTypeId(Integer personDataTypeId) {
		this.personDataTypeId = personDataTypeId;
	}
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.readExtendedPersonalDataFields";
	}
	
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new ExtPersonDataResponse(errorCode, errorMessage);
	}

	public Integer getPersonDataTypeId() {
		return personDataTypeId;
	}
}
