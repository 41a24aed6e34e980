/*
 * Adds no fields to SecPKIResponse; its constructors pass either nothing or a code and description
 * upward.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class UploadResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100004L;

	public UploadResponse() {
		super();	
	}
	
	public UploadResponse(int code, String description) {
		super(code, description);	
	}
}
