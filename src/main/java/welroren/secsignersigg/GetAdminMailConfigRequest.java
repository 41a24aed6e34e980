/*
 * Gives the server request name for reading the admin mail configuration, and reports errors as a
 * TextPairResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class GetAdminMailConfigRequest extends SecPKIRequest {
	
	private static final long serialVersionUID = 100005L;

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.reqGetAdminMailConfig";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new TextPairResponse(errorCode, errorMessage);
	}
}
