/*
 * Carries nothing beyond SecPKIResponse; each constructor only forwards to the matching superclass
 * constructor.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class ChangePasswordResponse extends SecPKIResponse {

	private static final long serialVersionUID=20191009001L;



	public ChangePasswordResponse() {
		super();
	}

	public ChangePasswordResponse(int e, String em) {
		super(e, em);
	}

}
