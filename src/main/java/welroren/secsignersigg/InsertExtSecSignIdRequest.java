/*
 * Links an external SecSignId string to a person reference and a server reference for the
 * insertExtSecSignId operation. All three values are plain holders with matching getters, and
 * failures map to a RefreshResponse built from the code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class InsertExtSecSignIdRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100001L;

	/**
	 * The Long references are boxed, so null means unset; no value is checked here.
	 */
	private Long personRef;
	private String extSecSignId;
	private Long serverRef;

	public void setExtSecSignId(String extSecSignId) {
		this.extSecSignId = extSecSignId;
	}

	public void setServerRef(Long serverRef) {
		this.serverRef = serverRef;
	}

	public void setPersonRef(Long personRef) {
		this.personRef = personRef;
	}

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.insertExtSecSignId";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new RefreshResponse(errorCode, errorMessage);
	}

	public String getExtSecSignId() {
		return extSecSignId;
	}

	public Long getServerRef() {
		return serverRef;
	}

	public Long getPersonRef() {
		return personRef;
	}
}
