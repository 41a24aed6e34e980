/*
 * Names the insertUserForExistingPerson operation and maps failures to a UserPinResponse built
 * from the error code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class InsertUserForExistingPersonRequest extends SecPKIRequest {
	private static final long serialVersionUID = 201511020001L;

	/**
	 * Starts true for every new instance.
	 */
	private boolean registerNew = true;

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.insertUserForExistingPerson";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new UserPinResponse(errorCode, errorMessage);
	}

}
