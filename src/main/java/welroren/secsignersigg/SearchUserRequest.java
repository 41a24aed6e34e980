/*
 * Request holding search keywords, an active-only flag and from and to bounds under a fixed
 * operation name; errors become a SearchUserErrorResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class SearchUserRequest extends SecPKIRequest {

	private static final long serialVersionUID = 20170609001L;
	/**
	 * These boxed fields stay null until their setters run, so each criterion can be left unset.
	 */
	private String[] keywords;
	private Boolean activeOnly;
	private Long fromDate;
	private Long toDate;
	
	public void setActiveOnly(Boolean activeOnly) {
		this.activeOnly = activeOnly;
	}
	
	public void setFromDate(Long fromDate) {
		this.fromDate = fromDate;
	}
	
	public void setKeywords(String[] keywords) {
		this.keywords = keywords;
	}
	
	public void setToDate(Long toDate) {
		this.toDate = toDate;
	}
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.searchUser";
	}

	public SecPKIResponse getErrorResponse(int code, String shortMessage) {
		return new SearchUserErrorResponse(code, shortMessage);
	}

}
