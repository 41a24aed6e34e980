/*
 * Response type whose only data is the code and short message handed to its superclass
 * constructor.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class AckResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100004L;

	public AckResponse() {
		super();
	}

	public AckResponse(int code, String shortMessage) {
		super(code, shortMessage);
	}

}
