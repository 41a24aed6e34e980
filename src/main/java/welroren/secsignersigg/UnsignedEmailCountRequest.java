/*
 * Request without fields that identifies itself by a fixed request name string. Its error response
 * is a LongPairResponse built from the given error code and request id.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class UnsignedEmailCountRequest extends SecPKIRequest {

	private static final long serialVersionUID = 100003L;

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.EmailSecAppServer.reqGetUnsignedEmailCount";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String reqId) {
		LongPairResponse res = new LongPairResponse(errorCode, reqId);
		return res;
	}
}
