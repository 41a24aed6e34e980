/*
 * A SecPKIResponse subtype with only a serialVersionUID and constructors that forward a code and
 * description.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class TokenResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100006L;

	public TokenResponse() {
		super();	
	}
	
	public TokenResponse(int code, String description) {
		super(code, description);	
	}
}
