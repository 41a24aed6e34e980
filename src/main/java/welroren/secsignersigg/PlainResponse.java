/*
 * Response type with no fields of its own; constructors only delegate to SecPKIResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class PlainResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100004L;



	public PlainResponse() {
		super();
	}

	public PlainResponse(int e, String em) {
		super(e, em);
	}

}
