/*
 * Request carrying trusted CA entries and a two-level array of certificate ids under one fixed
 * operation name; an error code and message become a StatusResponse4.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.TrustedCA;

public class ReplaceTrustedCasRequest extends SecPKIRequest {

	private static final long serialVersionUID = 100009L;
	/**
	 * Stored and returned as the same array reference, with no copy or null check.
	 */
	private TrustedCA[] trustedCas;
	/**
	 * Nothing here ties its length to that of trustedCas.
	 */
	private Integer[][] certIds;
	
	public void setTrustedCas(TrustedCA[] trustedCas) {
		this.trustedCas = trustedCas;
	}
	
	public TrustedCA[] getTrustedCas() {
		return trustedCas;
	}
	
	public Integer[][] getCertIds() {
		return certIds;
	}

	public void setCertIds(Integer[][] certIds) {
		this.certIds = certIds;
	}
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKITrustcenterSecAppServer.reqReplaceTrustedCAs";
	}

	public SecPKIResponse getErrorResponse(int code, String shortMessage) {
		return new StatusResponse4(code, shortMessage);
	}

}
