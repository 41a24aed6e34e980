/*
 * Sends raw CRL bytes together with a trust center id to reqInsertCRL on
 * PKITrustcenterSecAppServer; failures map to a ConfirmResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class InsertCrlRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100013L;

	/**
	 * The byte array is stored as passed, without copying or parsing.
	 */
	private byte[] crlData;
	/**
	 * Boxed, so null stands for no trust center set.
	 */
	private Integer trustCenterId;

	public void setCrlData(byte[] crlData) {
		this.crlData = crlData;
	}

	public void setTrustCenterId(Integer trustCenterId) {
		this.trustCenterId = trustCenterId;
	}
	
	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKITrustcenterSecAppServer.reqInsertCRL";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new ConfirmResponse(errorCode, errorMessage);
	}

	public byte[] getCrlData() {
		return crlData;
	}
}
