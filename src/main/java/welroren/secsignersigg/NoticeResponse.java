/*
 * Response type adding nothing to SecPKIResponse; both constructors only delegate to the matching
 * superclass constructor.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class NoticeResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100004L;

	public NoticeResponse() {
		super();
	}

	public NoticeResponse(int code, String shortMessage) {
		super(code, shortMessage);
	}

}
