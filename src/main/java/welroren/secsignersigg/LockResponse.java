/*
 * Response type without extra state; both constructors forward to SecPKIResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class LockResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100007L;


	public LockResponse() {
		super();
	}

	public LockResponse(int e, String em) {
		super(e, em);
	}
}
