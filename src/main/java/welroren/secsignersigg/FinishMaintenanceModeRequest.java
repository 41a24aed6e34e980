/*
 * Gives the server request name that ends maintenance mode, and reports any error code and message
 * as a StatusResponse3.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class FinishMaintenanceModeRequest extends SecPKIRequest {
	
	private static final long serialVersionUID = 100003L;

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.ControlSecAppServer.reqFinishMaintenanceMode";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new StatusResponse3(errorCode, errorMessage);
	}
}
