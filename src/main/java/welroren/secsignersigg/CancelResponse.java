/*
 * Response type without extra state; both constructors pass straight through to SecPKIResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class CancelResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100006L;



	public CancelResponse() {
		super();
	}

	public CancelResponse(int e, String em) {
		super(e, em);
	}

}
