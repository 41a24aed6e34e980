/*
 * A subclass of DocumentSignaturesResponse that keeps the inherited signature array and only
 * forwards its constructors.
 */
package welroren.secsignersigg;

public class SignatureResponse extends DocumentSignaturesResponse {
	private static final long serialVersionUID = 100005L;

	public SignatureResponse() {
		super();	
	}
	
	public SignatureResponse(int code, String description) {
		super(code, description);	
	}
}
