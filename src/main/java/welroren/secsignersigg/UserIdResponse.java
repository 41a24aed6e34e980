/*
 * Response carrying one UserId with the status and message; the field is protected, so subclasses
 * can read or assign it without going through the setter.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserId;

public class UserIdResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100005L;

	protected UserId userId;

	public UserIdResponse() {
	}

	public UserIdResponse(int status, String message) {
		super(status, message);
	}

	public UserId getUserId() {
		return userId;
	}
	

	public void setUserId(UserId userId) {
		this.userId = userId;
	}
}
