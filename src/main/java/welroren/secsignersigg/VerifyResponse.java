package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * Adds no state to SecPKIResponse; its two constructors pass either nothing or a code and
 * description upward.
 */
public class VerifyResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	public VerifyResponse() {
		super();	
	}
	
	public VerifyResponse(int code, String description) {
		super(code, description);	
	}
}
