/*
 * A plain SecPKIResponse subclass with no added fields, only a fixed serialVersionUID and two
 * constructors that pass arguments to the superclass.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class ArchiveSignatureResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100004L;

	public ArchiveSignatureResponse() {
		super();	
	}
	
	public ArchiveSignatureResponse(int code, String description) {
		super(code, description);	
	}
}
