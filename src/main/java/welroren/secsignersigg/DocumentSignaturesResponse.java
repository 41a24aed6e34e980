/*
 * Extends SecPKIResponse with an array of DocumentSig values. The setter stores the reference it
 * is given and the getter returns that same array, so callers share it with the response.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.DocumentSig;

public class DocumentSignaturesResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100015L;
	
	private DocumentSig[] signatures;

	public DocumentSignaturesResponse() {
		super();	
	}
	
	public DocumentSignaturesResponse(int code, String description) {
		super(code, description);	
	}

	public void setSignatures(DocumentSig[] signatures) {
		this.signatures = signatures;
	}

	public DocumentSig[] getSignatures() {
		return signatures;
	}
}
