/*
 * Adds nothing to SecPKIResponse but a serialVersionUID and constructors that pass a code and
 * description upward.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class SignResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	public SignResponse() {
		super();	
	}
	
	public SignResponse(int code, String description) {
		super(code, description);	
	}
}
