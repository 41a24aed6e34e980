/*
 * Request that carries a session id as raw bytes under a fixed operation name and returns a
 * RevocationResponse as its error response.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class RemoveTlsSessionRequest extends SecPKIRequest {

	private static final long serialVersionUID = 20200611001L;
	/**
	 * The setter keeps the caller's array and the getter returns it as is, so later edits to that
	 * array change the request.
	 */
	private byte[] sessionId;
	
	public void setSessionId(byte[] id) {
		this.sessionId = id;
	}

	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.removeTLSSessionFromCache";
	}

	public SecPKIResponse getErrorResponse(int code, String shortMessage) {
		return new RevocationResponse(code, shortMessage);
	}

	public byte[] getSessionId() {
		return sessionId;
	}
}
