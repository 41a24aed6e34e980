/*
 * Carries Long ids and a constant request name; errors become a DatesResponse with the given code
 * and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ReadLastCRLDownloadListRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100005L;
	
	private Long [] ids;
	
	/**
	 * Keeps the caller's array itself, so edits to it after this call change this request.
	 */
	public void setIds(Long [] ids) {
		this.ids = ids;
	}
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKITrustcenterSecAppServer.reqReadLastCRLDownloadList";
	}
	
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new DatesResponse(errorCode, errorMessage);
	}

	public Long[] getIds() {
		return ids;
	}
}
