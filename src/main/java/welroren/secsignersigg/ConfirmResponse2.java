/*
 * Response carrying only a status code and message, passed through to the SecPKIResponse
 * constructor.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class ConfirmResponse2 extends SecPKIResponse  {

	private static final long serialVersionUID = 100005L;

	public ConfirmResponse2() {
	}

	public ConfirmResponse2(int status, String message) {
		super(status, message);
	}
	
}
