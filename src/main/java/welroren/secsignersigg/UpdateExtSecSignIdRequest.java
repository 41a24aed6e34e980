/*
 * Request carrying a current secSignId and extId plus newSecSignId and newExtId under a fixed
 * operation name; an error code and message become an OpenResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class UpdateExtSecSignIdRequest extends SecPKIRequest {

	private static final long serialVersionUID = 100001L;
	/**
	 * All four fields are boxed and start null, so any of them can be left unset; nothing here
	 * checks which ones are given.
	 */
	private Long secSignId;
	private String extId;
	private Long newSecSignId;
	private String newExtId;
	
	public void setExtId(String id) {
		this.extId = id;
	}
	
	public void setNewExtId(String id) {
		this.newExtId = id;
	}
	
	public void setSecSignId(Long id) {
		this.secSignId = id;
	}
	
	public void setNewSecSignId(Long id) {
		this.newSecSignId = id;
	}
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.updateExtSecSignId";
	}

	public SecPKIResponse getErrorResponse(int code, String shortMessage) {
		return new OpenResponse(code, shortMessage);
	}

	public Long getSecSignId() {
		return secSignId;
	}

	public String getExtId() {
		return extId;
	}

	public Long getNewSecSignId() {
		return newSecSignId;
	}

	public String getNewExtId() {
		return newExtId;
	}
}
