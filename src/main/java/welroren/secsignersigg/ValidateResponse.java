/*
 * Adds no fields; the two constructors simply forward their arguments to SecPKIResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class ValidateResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100007L;



	public ValidateResponse() {
		super();
	}

	public ValidateResponse(int e, String em) {
		super(e, em);
	}

}
