/*
 * Request carrying CA certificate entries and a two-level array of certificate ids under one fixed
 * operation name; errors are reported through a CaCertificatesPairResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.TrustedCACerts;

public class RemoveKnownCaCertsRequest extends SecPKIRequest {

	private static final long serialVersionUID = 100010L;
	/**
	 * Stored as the caller's array; getCaCerts returns that same array, so changes made through
	 * either side are seen by both.
	 */
	private TrustedCACerts[] caCerts;
	/**
	 * Same reference handling as caCerts; nothing here checks its shape or matches it against
	 * caCerts.
	 */
	private Integer[][] certIds;
	
	public TrustedCACerts[] getCaCerts() {
		return caCerts;
	}

	public void setCaCerts(TrustedCACerts[] caCerts) {
		this.caCerts = caCerts;
	}
	
	public Integer[][] getCertIds() {
		return certIds;
	}

	public void setCertIds(Integer[][] certIds) {
		this.certIds = certIds;
	}
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKITrustcenterSecAppServer.reqRemoveKnownCACertsFromList";
	}

	public SecPKIResponse getErrorResponse(int code, String shortMessage) {
		return new CaCertificatesPairResponse(code, shortMessage);
	}

}
