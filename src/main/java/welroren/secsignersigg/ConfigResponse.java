/*
 * Adds nothing to SecPKIResponse but a serialVersionUID and two constructors that pass their
 * arguments upward.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class ConfigResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100006L;

	public ConfigResponse() {
		super();	
	}
	
	public ConfigResponse(int code, String description) {
		super(code, description);	
	}
}
