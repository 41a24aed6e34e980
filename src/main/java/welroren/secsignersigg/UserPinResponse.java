/*
 * Response combining a UserId, a Pin and a done flag with the status and message; done starts
 * false and only markDone changes it, setting it true with no way back.
 */
package welroren.secsignersigg;

import welroren.pintan.bo.Pin;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserId;

public class UserPinResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100012L;

	private UserId user;

	private boolean done;

	private Pin pin;

	public UserPinResponse() {
	}

	public UserPinResponse(int status, String message) {
		super(status, message);
	}

	public void setUser(UserId user) {
		this.user = user;
	}

	public UserId getUser() {
		return user;
	}

	public void markDone() {
		this.done = true;
	}

	public boolean isDone() {
		return done;
	}

	public void setPin(Pin pin) {
		this.pin = pin;
	}
	
}
