package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * A SecPKIResponse subclass with no added state; its constructors forward a code and description,
 * or nothing.
 */
public class PolicyResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100003L;

	public PolicyResponse() {
		super();	
	}
	
	public PolicyResponse(int code, String description) {
		super(code, description);	
	}
}
