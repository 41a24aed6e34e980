/*
 * A SecPKIResponse subtype with no added fields; its constructors pass nothing, or a code and
 * description, to the superclass.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class ArchiveListResponse extends SecPKIResponse {
	private static final long serialVersionUID = 20220311001L;

	public ArchiveListResponse() {
		super();	
	}
	
	public ArchiveListResponse(int code, String description) {
		super(code, description);	
	}

}
