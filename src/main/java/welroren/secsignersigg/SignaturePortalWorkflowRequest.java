/*
 * Request without fields that identifies itself by a fixed request name string. Its error response
 * is an ActivateResponse built from the given error code and request id.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class SignaturePortalWorkflowRequest extends SecPKIRequest {

	private static final long serialVersionUID = 20220311001L;

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.SignaturePortalSecAppServer.getSignaturePortalWorkflow";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String reqId) {
		ActivateResponse res = new ActivateResponse(errorCode, reqId);
		return res;
	}
}
