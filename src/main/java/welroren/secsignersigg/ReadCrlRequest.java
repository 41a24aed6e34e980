/*
 * Selects a CRL for reqReadCRL by trust center id, update date and CRL id; failures map to a
 * RevokedCertificatesResponse built from the code and message.
 */
package welroren.secsignersigg;

import java.util.Date;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ReadCrlRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100008L;

	private Integer trustCenterId;
	/**
	 * java.util.Date is mutable and kept by reference, so changing it after setUpdateDate changes
	 * this request too.
	 */
	private Date updateDate;
	private Integer crlId;

	public void setTrustCenterId(Integer trustCenterId) {
		this.trustCenterId = trustCenterId;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public void setCrlId(Integer crlId) {
		this.crlId = crlId;
	}

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKITrustcenterSecAppServer.reqReadCRL";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new RevokedCertificatesResponse(errorCode, errorMessage);
	}

	public Integer getCrlId() {
		return crlId;
	}
}
