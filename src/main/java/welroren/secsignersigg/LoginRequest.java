/*
 * Sends one user id under the request name welroren.secappserver.login and maps failures to an
 * OrgUserResponse built from the code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class LoginRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100010L;

	/**
	 * Protected, so subclasses can read or set it without the accessors.
	 */
	protected Integer userId;

	public void setUserId(Integer userId) {
		this.userId = userId;
	}
	
	public Integer getUserId() {
		return userId;
	}
	
	@Override
	public String getRequestName() {
		return "welroren.secappserver.login";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new OrgUserResponse(errorCode, errorMessage);
	}

}
