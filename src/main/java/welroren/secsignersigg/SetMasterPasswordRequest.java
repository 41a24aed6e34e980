/*
 * Parameterless request: it supplies a constant request name and wraps an error code and message
 * in a PolicyResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class SetMasterPasswordRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100003L;

	public String getRequestName() {
		return "welroren.secappserver.pki.ControlSecAppServer.reqSetMasterPassword";
	}

	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new PolicyResponse(errorCode, errorMessage);
	}
}
