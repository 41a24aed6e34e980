/*
 * Carries an optional field id and field name, each null until its setter runs, together with a
 * constant request name; errors come back as a TextResponse2 built from code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ReadExtendedPersonalDataFieldValueRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100006L;
	
	/**
	 * Boxed, so an unset id stays null rather than 0.
	 */
	private Integer fieldId;
	private String fieldName;
	
	public void setFieldId(Integer fieldId){
		this.fieldId = fieldId;	
	}    
	
	public void setFieldName(String fieldName){
		this.fieldName = fieldName;	
	}    
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.readExtendedPersonalDataFieldValue";
	}
	
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new TextResponse2(errorCode, errorMessage);
	}

	public Integer getFieldId() {
		return fieldId;
	}

	public String getFieldName() {
		return fieldName;
	}
}
