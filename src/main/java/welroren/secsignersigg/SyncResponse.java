/*
 * Response type with no added fields; constructors only delegate to SecPKIResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class SyncResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100003L;



	public SyncResponse() {
		super();
	}

	public SyncResponse(int e, String em) {
		super(e, em);
	}

}
