/*
 * Asks reqReadCRLHistoryList for the CRL history of one trust center and maps failures to a
 * CrlHistoryListResponse built from the code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ReadCrlHistoryListRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100013L;

	/**
	 * Boxed Integer; null until setTrustCenterId is called.
	 */
	private Integer trustCenterId;

	public void setTrustCenterId(Integer trustCenterId) {
		this.trustCenterId = trustCenterId;
	}

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKITrustcenterSecAppServer.reqReadCRLHistoryList";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new CrlHistoryListResponse(errorCode, errorMessage);
	}

	public Integer getTrustCenterId() {
		return trustCenterId;
	}
}
