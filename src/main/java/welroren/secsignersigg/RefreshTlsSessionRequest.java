/*
 * Request with no caller-set data that names a fixed server operation and answers errors with a
 * PingResponse built from the given code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class RefreshTlsSessionRequest extends SecPKIRequest {

	private static final long serialVersionUID = 20200611001L;
	private Boolean enabled = Boolean.TRUE;
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.refreshTLSSessionInCache";
	}

	public SecPKIResponse getErrorResponse(int code, String shortMessage) {
		return new PingResponse(code, shortMessage);
	}

}
