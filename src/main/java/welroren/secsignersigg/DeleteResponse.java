/*
 * Response type with no fields of its own; both constructors delegate to SecPKIResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class DeleteResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100005L;



	public DeleteResponse() {
		super();
	}

	public DeleteResponse(int e, String em) {
		super(e, em);
	}

}
