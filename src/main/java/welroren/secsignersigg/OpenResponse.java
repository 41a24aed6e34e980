/*
 * Response carrying only a status code and message, passed through to SecPKIResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class OpenResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100001L;

	public OpenResponse() {
	}

	public OpenResponse(int status, String message) {
		super(status, message);
	}
	
}
