/*
 * Response type with no added state; both constructors delegate to SecPKIResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class CloseResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100005L;



	public CloseResponse() {
		super();
	}

	public CloseResponse(int e, String em) {
		super(e, em);
	}

}
