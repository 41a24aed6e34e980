/*
 * Holds one schedule id, boxed so it stays null until set, alongside a constant request name;
 * errors are reported through a ScheduleResponse made from code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ReadScheduleForCRLRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100010L;
	
	private Integer scheduleId;
	
	public void setScheduleId(Integer scheduleId) {
		this.scheduleId = scheduleId;
	}
	
	public Integer getScheduleId() {
		return scheduleId;
	}
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKITrustcenterSecAppServer.reqReadScheduleForCRL";
	}
	
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new ScheduleResponse(errorCode, errorMessage);
	}
}
