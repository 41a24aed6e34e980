package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * Adds no state to SecPKIResponse; its two constructors forward either nothing or a code and
 * description to the superclass.
 */
public class LogoutResponse2 extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	public LogoutResponse2() {
		super();	
	}
	
	public LogoutResponse2(int code, String description) {
		super(code, description);	
	}
}
