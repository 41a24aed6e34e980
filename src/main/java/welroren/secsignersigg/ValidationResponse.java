package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * A SecPKIResponse subclass with no added fields, whose constructors forward nothing, or a code
 * and description, to the superclass.
 */
public class ValidationResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	public ValidationResponse() {
		super();	
	}
	
	public ValidationResponse(int code, String description) {
		super(code, description);	
	}
}
