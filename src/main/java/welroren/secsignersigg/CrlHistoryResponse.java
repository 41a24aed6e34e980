/*
 * Response carrying a single CRLHistory in latestCrl beside the status and message; the field
 * stays null when no setLatestCrl call was made.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.CRLHistory;

public class CrlHistoryResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100008L;
	
	private CRLHistory latestCrl;

	public CrlHistoryResponse() {
	}

	public CrlHistoryResponse(int status, String message) {
		super(status, message);
	}

	public CRLHistory getLatestCrl() {
		return latestCrl;
	}

	public void setLatestCrl(CRLHistory latestCrl) {
		this.latestCrl = latestCrl;
	}
}
