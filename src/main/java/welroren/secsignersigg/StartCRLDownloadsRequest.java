/*
 * Carries an Integer id array and a Boolean flag array, each set and returned by reference, with a
 * constant request name; errors come back as an UploadResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class StartCRLDownloadsRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100007L;
	
	/**
	 * Array elements are boxed, so single entries may be null.
	 */
	private Integer [] ids;
	private Boolean [] flags;
	
	public void setIds(Integer [] ids){
		this.ids = ids;
	}
	
	public void setFlags(Boolean [] flags) {
		this.flags = flags;
	}
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKITrustcenterSecAppServer.reqStartCRLDownloads";
	}
	
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
    	 return new UploadResponse(errorCode, errorMessage);
    }

	public Integer[] getIds() {
		return ids;
	}

	public Boolean[] getFlags() {
		return flags;
	}
}
