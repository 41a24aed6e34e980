/*
 * A SecPKIResponse subclass that adds no state; the constructors forward either nothing or a code
 * and description.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class CertificateResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	public CertificateResponse() {
		super();	
	}
	
	public CertificateResponse(int code, String description) {
		super(code, description);	
	}
}
