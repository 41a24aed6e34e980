/*
 * Sends one SecSignId string to getUserIdForSecSignId and maps failures to a UserIdResponse built
 * from the error code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class SecSignIdRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100001L;
	
	/**
	 * Stored as given, without trimming; null until setSecSignId is called.
	 */
	private String secSignId;
	
	public void setSecSignId(String secSignId) {
		this.secSignId = secSignId;
	}

	@Override
	public String getRequestName() {
    	return "welroren.secappserver.pki.PKIUserSecAppServer.getUserIdForSecSignId";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new UserIdResponse(errorCode, errorMessage);
	}

	public String getSecSignId() {
		return secSignId;
	}
}
