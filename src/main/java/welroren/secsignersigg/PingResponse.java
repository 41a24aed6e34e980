/*
 * Response carrying only a status code and message, passed through to SecPKIResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class PingResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100012L;

	public PingResponse() {
	}

	public PingResponse(int status, String message) {
		super(status, message);
	}
	
}
