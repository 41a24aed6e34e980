/*
 * Request without fields that identifies itself by a fixed request name string. Its error response
 * is a ValidateResponse built from the given error code and request id.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class TlsSessionCacheRequest extends SecPKIRequest {

	private static final long serialVersionUID = 20200611001L;

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.getTLSSessionFromCache";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String reqId) {
		ValidateResponse res = new ValidateResponse(errorCode, reqId);
		return res;
	}
}
