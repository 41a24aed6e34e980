/*
 * Request with no payload that names a fixed email server operation and builds an ErrorResponse
 * from an error code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ResetAllEmailFailureCountersRequest extends SecPKIRequest {

	private static final long serialVersionUID = 100001L;

	public String getRequestName() {
		return "welroren.secappserver.pki.EmailSecAppServer.resetAllEmailFailureCounters";
	}

	@Override
	public SecPKIResponse getErrorResponse(int code, String shortMessage) {
		return new ErrorResponse(code, shortMessage);
	}

}
