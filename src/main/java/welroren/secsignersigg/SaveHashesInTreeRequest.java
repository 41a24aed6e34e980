/*
 * Request with no payload that returns a fixed archive operation name and turns an error code and
 * message into a LoginResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class SaveHashesInTreeRequest extends SecPKIRequest {

	private static final long serialVersionUID = 100007L;

	public String getRequestName() {
		return "welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqSaveHashesInTree";
	}

	public SecPKIResponse getErrorResponse(int code, String shortMessage) {
		return new LoginResponse(code, shortMessage);
	}

}
