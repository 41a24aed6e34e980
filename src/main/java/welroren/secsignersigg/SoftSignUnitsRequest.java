/*
 * Request without fields that identifies itself by a fixed request name string. Its error response
 * is a SoftSignUnitArrayResponse built from the given error code and request id.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class SoftSignUnitsRequest extends SecPKIRequest {

	private static final long serialVersionUID = 100006L;

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.ControlSecAppServer.reqGetSoftSignUnits";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String reqId) {
		SoftSignUnitArrayResponse res = new SoftSignUnitArrayResponse(errorCode, reqId);
		return res;
	}
}
