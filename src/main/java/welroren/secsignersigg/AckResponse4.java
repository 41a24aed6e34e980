/*
 * Response carrying only a status code and message, both handed to SecPKIResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class AckResponse4 extends SecPKIResponse {

	private static final long serialVersionUID = 100005L;

	public AckResponse4() {
	}

	public AckResponse4(int status, String message) {
		super(status, message);
	}
	
}
