/*
 * A SecPKIResponse subtype that adds no fields; its constructors forward nothing, or a code and
 * description.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class HashRequestResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100006L;

	public HashRequestResponse() {
		super();	
	}
	
	public HashRequestResponse(int code, String description) {
		super(code, description);	
	}
}
