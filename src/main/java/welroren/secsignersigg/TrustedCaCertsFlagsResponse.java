/*
 * Response carrying a List of TrustedCACerts plus two independent boolean flags, enabled and
 * active, beside the status and message. The flags default to false and change only through their
 * setters; the list is stored and returned by reference.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.TrustedCACerts;

public class TrustedCaCertsFlagsResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100010L;

	private List<TrustedCACerts> caCerts;

	private boolean enabled;

	private boolean active;

	public TrustedCaCertsFlagsResponse() {
	}

	public TrustedCaCertsFlagsResponse(int status, String message) {
		super(status, message);
	}

	public List<TrustedCACerts> getCaCerts() {
		return caCerts;
	}

	public void setCaCerts(List<TrustedCACerts> caCerts) {
		this.caCerts = caCerts;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

}
