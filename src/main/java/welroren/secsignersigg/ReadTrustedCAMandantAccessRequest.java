/*
 * Parameterless request exposing only its constant request name and a TrustedCaAccessListResponse
 * built from a given error code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ReadTrustedCAMandantAccessRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100008L;
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKITrustcenterSecAppServer.reqReadTrustedCAMandantAccess";
	}
	
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new TrustedCaAccessListResponse(errorCode, errorMessage);
	}
}
