/*
 * Parameterless request: it only reports a constant request name and wraps an error code and
 * message in a StringResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class LastImportedCertBatchRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100005L;

	public String getRequestName() {
		return "welroren.secappserver.pki.PKITrustcenterSecAppServer.reqLastImportedCertBatch";
	}

	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new StringResponse(errorCode, errorMessage);
	}
}
