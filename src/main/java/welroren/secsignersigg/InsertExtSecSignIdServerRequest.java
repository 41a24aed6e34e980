/*
 * Registers a SecSignId together with a server reference and a server name for the
 * insertExtSecSignIdServer operation; failures map to a SyncResponse carrying the code and
 * message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class InsertExtSecSignIdServerRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100001L;

	/**
	 * Every field is stored exactly as given, with no trimming or null check.
	 */
	private String secSignId;
	/**
	 * Boxed Long; null means no server reference was set.
	 */
	private Long serverRef;
	private String serverName;

	public void setSecSignId(String secSignId) {
		this.secSignId = secSignId;
	}

	public void setServerRef(Long serverRef) {
		this.serverRef = serverRef;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.insertExtSecSignIdServer";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new SyncResponse(errorCode, errorMessage);
	}

	public String getSecSignId() {
		return secSignId;
	}

	public Long getServerRef() {
		return serverRef;
	}
}
