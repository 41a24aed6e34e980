/*
 * Response carrying a List of TrustedCA with the status and message; the list is held by reference
 * and stays null until setTrustedCas stores one.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.TrustedCA;

public class TrustedCaListResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100006L;

	private List<TrustedCA> trustedCas;

	public TrustedCaListResponse() {
	}

	public TrustedCaListResponse(int status, String message) {
		super(status, message);
	}

	public List<TrustedCA> getTrustedCas() {
		return trustedCas;
	}
	

	public void setTrustedCas(List<TrustedCA> trustedCas) {
		this.trustedCas = trustedCas;
	}
}
