/*
 * Adds nothing to SecPKIResponse but a serialVersionUID and constructors that pass their arguments
 * upward.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class KeyResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	public KeyResponse() {
		super();	
	}
	
	public KeyResponse(int code, String description) {
		super(code, description);	
	}
}
