/*
 * A SecPKIResponse subtype that adds no fields; its constructors forward nothing, or a code and
 * description, to the superclass.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class StatusResponse4 extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	public StatusResponse4() {
		super();	
	}
	
	public StatusResponse4(int code, String description) {
		super(code, description);	
	}
}
