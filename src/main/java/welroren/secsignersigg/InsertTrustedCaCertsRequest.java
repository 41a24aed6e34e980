/*
 * Carries trusted CA certificates for reqInsertTrustedCACerts, either as a List or as an array,
 * plus a trust center id, a CA name and raw CA bytes. Each setter stores its argument as given,
 * and failures map to a TrustedCaCertsFlagsResponse.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.TrustedCACerts;

public class InsertTrustedCaCertsRequest extends SecPKIRequest {
	private static final long serialVersionUID = 20180827001L;

	/**
	 * certs and certArray are independent fields: setting one leaves the other unchanged, so both
	 * may be set, or neither.
	 */
	private List<TrustedCACerts> certs;
	private TrustedCACerts[] certArray;
	private Integer trustCenterId;
	private String caName;

	/**
	 * Stored by reference without copying.
	 */
	private byte[] caData;

	public List<TrustedCACerts> getCerts() {
		return certs;
	}
	public void setCerts(List<TrustedCACerts> certs) {
		this.certs = certs;
	}
	
	public TrustedCACerts[] getCertArray() {
		return this.certArray;
	}
	public void setCertArray(TrustedCACerts[] certArray) {
		this.certArray = certArray;
	}
	
	public void setTrustCenterId(Integer trustCenterId) {
		this.trustCenterId = trustCenterId;
	}
	public Integer getTrustCenterId() {
		return trustCenterId;
	}
	
	public void setCaName(String caName) {
		this.caName = caName;
	}
	
	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKITrustcenterSecAppServer.reqInsertTrustedCACerts";
	}

	public void setCaData(byte[] caData) {
		this.caData = caData;
	}
	
	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new TrustedCaCertsFlagsResponse(errorCode, errorMessage);
	}

}
