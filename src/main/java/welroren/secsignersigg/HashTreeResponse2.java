/*
 * Adds no state to SecPKIResponse; its two constructors pass either nothing or a code and
 * description to the superclass.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class HashTreeResponse2 extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	public HashTreeResponse2() {
		super();	
	}
	
	public HashTreeResponse2(int code, String description) {
		super(code, description);	
	}
}
