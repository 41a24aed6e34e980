/*
 * Gives the server request name for finding a signature by archive hash, and turns any error code
 * and message into an AckResponse3.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class FindSignatureForArchiveHashRequest extends SecPKIRequest {
	
	private static final long serialVersionUID = 100006L;

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqFindSignatureForArchiveHash";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new AckResponse3(errorCode, errorMessage);
	}
}
