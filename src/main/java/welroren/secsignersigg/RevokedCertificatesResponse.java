/*
 * Response carrying a List of RevokedCertificat entries with the status and message. The list is
 * held by reference: setRevokedCertificates stores the caller's instance and
 * getRevokedCertificates returns it, so null means no list was set.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.RevokedCertificat;

public class RevokedCertificatesResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100005L;

	private List<RevokedCertificat> revokedCertificates;

	public RevokedCertificatesResponse() {
	}

	public RevokedCertificatesResponse(int status, String message) {
		super(status, message);
	}

	public List<RevokedCertificat> getRevokedCertificates() {
		return revokedCertificates;
	}

	public void setRevokedCertificates(List<RevokedCertificat> revokedCertificates) {
		this.revokedCertificates = revokedCertificates;
	}
}
