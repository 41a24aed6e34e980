/*
 * A SecPKIResponse subtype with no added fields, whose constructors forward nothing, or a code and
 * description, to the superclass.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class ReceiptResponse2 extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	public ReceiptResponse2() {
		super();	
	}
	
	public ReceiptResponse2(int code, String description) {
		super(code, description);	
	}
}
