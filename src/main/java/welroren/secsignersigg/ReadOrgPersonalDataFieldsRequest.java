/*
 * Parameterless request that supplies only its constant request name and an OrgPersonDataResponse
 * carrying a given error code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ReadOrgPersonalDataFieldsRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100006L;
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.readOrgPersonalDataFields";
	}
	
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new OrgPersonDataResponse(errorCode, errorMessage);
	}
}
