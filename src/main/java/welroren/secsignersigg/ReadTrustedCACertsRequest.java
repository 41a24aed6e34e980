/*
 * Request carrying one trust center id, which stays null until set, and a constant request name;
 * error replies are TrustedCaCertsListResponse objects with the code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ReadTrustedCACertsRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100012L;
	
	private Integer trustCenterId;
	
	public void setTrustCenterId(Integer trustCenterId){
		this.trustCenterId = trustCenterId;
	}
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKITrustcenterSecAppServer.reqReadTrustedCACerts";
	}
	
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new TrustedCaCertsListResponse(errorCode, errorMessage);
	}

	public Integer getTrustCenterId() {
		return trustCenterId;
	}
}
