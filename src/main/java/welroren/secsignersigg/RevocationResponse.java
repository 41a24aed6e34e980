/*
 * Adds no state to SecPKIResponse; its two constructors pass either nothing or a code and
 * description to the superclass.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class RevocationResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100007L;

	public RevocationResponse() {
		super();	
	}
	
	public RevocationResponse(int code, String description) {
		super(code, description);	
	}
}
