/*
 * Response type with no fields of its own; the code and short message go to the SecPKIResponse
 * constructor unchanged.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class MessageResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100001L;

	public MessageResponse() {
		super();
	}

	public MessageResponse(int code, String shortMessage) {
		super(code, shortMessage);
	}

}
