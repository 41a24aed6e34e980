/*
 * Error response built by UpdateExtSecSignIdServerRequest, adding no fields and passing the code
 * and message to SecPKIResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class UpdateExtSecSignIdServerErrorResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100001L;

	public UpdateExtSecSignIdServerErrorResponse() {
		super();
	}

	public UpdateExtSecSignIdServerErrorResponse(int code, String shortMessage) {
		super(code, shortMessage);
	}

}
