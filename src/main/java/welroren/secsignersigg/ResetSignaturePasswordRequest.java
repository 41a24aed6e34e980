/*
 * Request without payload fields; it returns a fixed operation name and wraps an error code and
 * message in a SessionResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ResetSignaturePasswordRequest extends SecPKIRequest {

	private static final long serialVersionUID = 20200312001L;
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKITrustcenterSecAppServer.resetSignaturePassword";
	}

	public SecPKIResponse getErrorResponse(int code, String shortMessage) {
		return new SessionResponse(code, shortMessage);
	}

}
