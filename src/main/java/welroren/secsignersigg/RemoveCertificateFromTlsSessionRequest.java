/*
 * Request with no fields besides its serial id; it supplies a fixed operation name and builds a
 * HeartbeatResponse2 from an error code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class RemoveCertificateFromTlsSessionRequest extends SecPKIRequest {

	private static final long serialVersionUID = 100003L;
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.removeCertificateFromTLSSessionInCache";
	}

	public SecPKIResponse getErrorResponse(int code, String shortMessage) {
		return new HeartbeatResponse2(code, shortMessage);
	}

}
