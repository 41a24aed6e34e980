/*
 * A SecPKIResponse subclass with no new fields; both constructors forward their arguments straight
 * to SecPKIResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class TimestampResponse3 extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	public TimestampResponse3() {
		super();	
	}
	
	public TimestampResponse3(int code, String description) {
		super(code, description);	
	}
}
