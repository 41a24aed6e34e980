/*
 * Response carrying only a status code and message, passed through to the SecPKIResponse
 * constructor.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class CancelResponse2 extends SecPKIResponse {

	private static final long serialVersionUID = 100005L;
	
	public CancelResponse2() {
	}
	
	public CancelResponse2(int status, String message) {
		super(status, message);
	}
}
