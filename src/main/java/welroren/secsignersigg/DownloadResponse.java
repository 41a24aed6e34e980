/*
 * A SecPKIResponse subclass with no added fields, whose constructors forward nothing, or a code
 * and description, to the superclass.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class DownloadResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100004L;

	public DownloadResponse() {
		super();	
	}
	
	public DownloadResponse(int code, String description) {
		super(code, description);	
	}
}
