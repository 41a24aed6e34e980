package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * A SecPKIResponse subtype that adds no fields; its constructors pass nothing, or a code and
 * description, upward.
 */
public class LoginResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	public LoginResponse() {
		super();	
	}
	
	public LoginResponse(int code, String description) {
		super(code, description);	
	}
}
