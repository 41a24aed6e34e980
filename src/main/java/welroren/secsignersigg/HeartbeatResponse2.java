/*
 * Response carrying only a status code and message, passed through to the SecPKIResponse
 * constructor.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class HeartbeatResponse2 extends SecPKIResponse {

	private static final long serialVersionUID = 100003L;

	public HeartbeatResponse2() {
	}

	public HeartbeatResponse2(int status, String message) {
		super(status, message);
	}
}
