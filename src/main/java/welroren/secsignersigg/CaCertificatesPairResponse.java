/*
 * Response carrying two arrays of TrustedCACerts and a description alongside the status and
 * message. The arrays are stored and returned by reference, so a caller changing an element after
 * setPrimaryCerts or setSecondaryCerts changes what this response holds.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.TrustedCACerts;

public class CaCertificatesPairResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100010L;

	private TrustedCACerts[] primaryCerts;

	private TrustedCACerts[] secondaryCerts;

	private String description;

	public CaCertificatesPairResponse() {
	}

	public CaCertificatesPairResponse(int status, String message) {
		super(status, message);
	}

	public TrustedCACerts[] getPrimaryCerts() {
		return primaryCerts;
	}

	public void setPrimaryCerts(TrustedCACerts[] primaryCerts) {
		this.primaryCerts = primaryCerts;
	}

	public TrustedCACerts[] getSecondaryCerts() {
		return secondaryCerts;
	}

	public void setSecondaryCerts(TrustedCACerts[] secondaryCerts) {
		this.secondaryCerts = secondaryCerts;
	}

	public String getDescription() {
		return description;
	}
	
}
