/*
 * Request carrying one scheduler id as a primitive int, which is 0 until set, plus a constant
 * request name; errors become a DownloadResponse with the given code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class StartSchedulerRequest extends SecPKIRequest{
	private static final long serialVersionUID = 100004L;

	private int schedulerId;
	
	public void setSchedulerId(int schedulerId){
		this.schedulerId = schedulerId;
	}
	
	public int getSchedulerId(){
		return schedulerId;
	}
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.startScheduler";
	}
	
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new DownloadResponse(errorCode, errorMessage);
	}
}
