/*
 * Response with a status, a message and an activation flag that starts false and turns true only
 * when activate() is called.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class ActivationResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100003L;

	private boolean activated;

	public ActivationResponse() {
	}

	public ActivationResponse(int status, String message) {
		super(status, message);
	}

	public void activate() {
		activated = true;
	}
	
}
