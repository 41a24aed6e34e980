/*
 * Request with the same four id fields as UpdateExtSecSignIdRequest but a different operation
 * name, and UpdateExtSecSignIdServerErrorResponse as its error response.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class UpdateExtSecSignIdServerRequest extends SecPKIRequest {

	private static final long serialVersionUID = 100001L;
	/**
	 * Boxed fields, null until set; the getters return them unchanged.
	 */
	private Long secSignId;
	private String extId;
	private Long newSecSignId;
	private String newExtId;
	
	public void setSecSignId(Long id) {
		this.secSignId = id;
	}
	
	public void setExtId(String id) {
		this.extId = id;
	}
	
	public void setNewSecSignId(Long id) {
		this.newSecSignId = id;
	}
	
	public void setNewExtId(String id) {
		this.newExtId = id;
	}
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.updateExtSecSignIdServer";
	}

	/**
	 * Builds a new response on each call; nothing is cached.
	 */
	public SecPKIResponse getErrorResponse(int code, String shortMessage) {
		return new UpdateExtSecSignIdServerErrorResponse(code, shortMessage);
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
}
