/*
 * Parameterless request: a constant request name plus an AdminResponse factory that carries the
 * given error code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ReadSecPKIAdminRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100010L;
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.reqReadSecPKIAdmin";
	}
	
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new AdminResponse(errorCode, errorMessage);
	}
}
