/*
 * Parameterless request: it gives only a constant request name and a TokenResponse that carries a
 * given error code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ShutdownSecPKIRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100003L;

	public String getRequestName() {
		return "welroren.secappserver.pki.ControlSecAppServer.reqShutdownSecPKI";
	}

	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new TokenResponse(errorCode, errorMessage);
	}
}
