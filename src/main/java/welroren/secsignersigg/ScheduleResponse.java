/*
 * Response carrying one Schedule with the status and message; setSchedule stores the reference and
 * getSchedule returns it, or null when none was set.
 */
package welroren.secsignersigg;

import welroren.bo.Schedule;
import welroren.secpki.api.SecPKIResponse;

public class ScheduleResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100007L;

	private Schedule schedule;

	public ScheduleResponse() {
	}

	public ScheduleResponse(int status, String message) {
		super(status, message);
	}

	public void setSchedule(Schedule schedule) {
		this.schedule = schedule;
	}

	public Schedule getSchedule() {
		return schedule;
	}

}
