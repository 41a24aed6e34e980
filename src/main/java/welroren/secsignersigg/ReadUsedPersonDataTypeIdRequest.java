/*
 * Parameterless request: it returns a constant request name and wraps an error code and message in
 * an IntegerArrayResponse2.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ReadUsedPersonDataTypeIdRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100006L;
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.readUsedPersonDataTypeId";
	}
	
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new IntegerArrayResponse2(errorCode, errorMessage);
	}
}
