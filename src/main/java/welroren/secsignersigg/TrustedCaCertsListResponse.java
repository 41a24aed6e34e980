/*
 * Response carrying a List of TrustedCACerts with the status and message; setCaCerts stores the
 * caller's list and getCaCerts returns that same instance, or null when unset.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.TrustedCACerts;

public class TrustedCaCertsListResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100008L;

	private List<TrustedCACerts> caCerts;

	public TrustedCaCertsListResponse() {
	}

	public TrustedCaCertsListResponse(int status, String message) {
		super(status, message);
	}

	public void setCaCerts(List<TrustedCACerts> caCerts) {
		this.caCerts = caCerts;
	}

	public List<TrustedCACerts> getCaCerts() {
		return caCerts;
	}
	
}
