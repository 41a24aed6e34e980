/*
 * Response type with no fields of its own, delegating both constructors to SecPKIResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class ResultResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100005L;

	public ResultResponse() {
		super();
	}

	public ResultResponse(int code, String shortMessage) {
		super(code, shortMessage);
	}

}
