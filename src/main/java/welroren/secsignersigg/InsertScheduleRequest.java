/*
 * Carries one Schedule to the insertSchedule operation; failures map to an UpdateResponse holding
 * the error code and message.
 */
package welroren.secsignersigg;

import welroren.bo.Schedule;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class InsertScheduleRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100007L;
	
	/**
	 * Kept by reference, so getSchedule returns the object passed to setSchedule, or null if none
	 * was set.
	 */
	private Schedule schedule;

	public void setSchedule(Schedule schedule) {
		this.schedule = schedule;
	}

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.insertSchedule";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new UpdateResponse(errorCode, errorMessage);
	}

	public Schedule getSchedule() {
		return schedule;
	}
}
