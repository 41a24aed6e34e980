/*
 * Response carrying a List of TrustedCAAccess records with the status and message; setCaAccesses
 * keeps the caller's list itself and getCaAccesses returns it, null when never set.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.TrustedCAAccess;

public class TrustedCaAccessListResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100005L;

	private List<TrustedCAAccess> caAccesses;

	public TrustedCaAccessListResponse() {
	}

	public TrustedCaAccessListResponse(int status, String message) {
		super(status, message);
	}

	public List<TrustedCAAccess> getCaAccesses() {
		return caAccesses;
	}
	

	public void setCaAccesses(List<TrustedCAAccess> caAccesses) {
		this.caAccesses = caAccesses;
	}
}
