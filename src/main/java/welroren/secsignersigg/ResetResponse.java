/*
 * Response type without added state; constructors forward to SecPKIResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class ResetResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100005L;



	public ResetResponse() {
		super();
	}

	public ResetResponse(int e, String em) {
		super(e, em);
	}

}
