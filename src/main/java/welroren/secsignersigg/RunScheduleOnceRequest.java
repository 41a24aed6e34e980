/*
 * Request carrying one Schedule object under a fixed operation name; when an error response is
 * needed it builds a ConfigResponse from code and message.
 */
package welroren.secsignersigg;

import welroren.bo.Schedule;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class RunScheduleOnceRequest extends SecPKIRequest {

	private static final long serialVersionUID = 100007L;
	/**
	 * Null until setSchedule is called; the getter returns the same object, not a copy.
	 */
	private Schedule schedule;
	
	public void setSchedule(Schedule sch) {
		this.schedule = sch;
	}
	
	public Schedule getSchedule() {
		return this.schedule;
	}
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.runScheduleOnce";
	}

	public SecPKIResponse getErrorResponse(int code, String shortMessage) {
		return new ConfigResponse(code, shortMessage);
	}

}
