/*
 * A SecPKIResponse subclass with no new fields; both constructors forward their arguments straight
 * to SecPKIResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class SessionResponse extends SecPKIResponse {
	private static final long serialVersionUID = 20200312001L;

	public SessionResponse() {
		super();	
	}
	
	public SessionResponse(int code, String description) {
		super(code, description);	
	}
}
