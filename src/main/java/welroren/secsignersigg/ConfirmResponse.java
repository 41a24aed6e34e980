/*
 * Adds no fields; the two constructors simply forward their arguments to SecPKIResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class ConfirmResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100006L;



	public ConfirmResponse() {
		super();
	}

	public ConfirmResponse(int e, String em) {
		super(e, em);
	}

}
