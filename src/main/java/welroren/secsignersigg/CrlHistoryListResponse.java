/*
 * Response carrying a List of CRLHistory records with the status and message; the list is kept and
 * returned by reference and is null until setCrlHistory stores one.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.CRLHistory;

public class CrlHistoryListResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100007L;

	private List<CRLHistory> crlHistory;

	public CrlHistoryListResponse() {
	}

	public CrlHistoryListResponse(int status, String message) {
		super(status, message);
	}

	public List<CRLHistory> getCrlHistory() {
		return crlHistory;
	}
	

	public void setCrlHistory(List<CRLHistory> crlHistory) {
		this.crlHistory = crlHistory;
	}
}
