/*
 * Adds no state to SecPKIResponse; its constructors pass either nothing or a code and description
 * upward.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class ErrorResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100001L;

	public ErrorResponse() {
		super();	
	}
	
	public ErrorResponse(int code, String description) {
		super(code, description);	
	}	
}
