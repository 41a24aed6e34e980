/*
 * Response type that holds nothing beyond SecPKIResponse; constructors only delegate upward.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class DateStampResponse extends SecPKIResponse {

	private static final long serialVersionUID = 20200617001L;

	public DateStampResponse() {
		super();
	}

	public DateStampResponse(int e, String em) {
		super(e, em);
	}
}
