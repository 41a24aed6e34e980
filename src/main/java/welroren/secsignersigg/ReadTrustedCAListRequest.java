/*
 * Carries one flag and a constant request name; error replies are TrustedCaListResponse objects
 * built from code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ReadTrustedCAListRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100009L;
	/**
	 * Primitive boolean, so it is false when the setter is never called.
	 */
	private boolean includeRevoked;
	
	public void setIncludeRevoked(boolean includeRevoked) {
		this.includeRevoked = includeRevoked;
	}
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKITrustcenterSecAppServer.reqReadTrustedCAList";
	}
	
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new TrustedCaListResponse(errorCode, errorMessage);
	}
}
