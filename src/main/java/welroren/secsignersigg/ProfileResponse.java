package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * Adds no fields to SecPKIResponse; its two constructors pass either nothing or a code and
 * description upward.
 */
public class ProfileResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100004L;

	public ProfileResponse() {
		super();	
	}
	
	public ProfileResponse(int code, String description) {
		super(code, description);	
	}
}
