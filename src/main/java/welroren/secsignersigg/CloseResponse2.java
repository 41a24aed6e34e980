/*
 * Response carrying only a status code and message, passed through to the SecPKIResponse
 * constructor.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class CloseResponse2 extends SecPKIResponse {

	private static final long serialVersionUID = 100003L;

	public CloseResponse2() {
	}

	public CloseResponse2(int status, String message) {
		super(status, message);
	}
}
