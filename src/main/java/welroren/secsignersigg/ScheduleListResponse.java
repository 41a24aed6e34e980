/*
 * Extends SecPKIResponse with a list of Schedule entries, exposed through one getter and setter.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.bo.Schedule;
import welroren.secpki.api.SecPKIResponse;

public class ScheduleListResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100006L;


    /**
     * Null unless setSchedules was called; the stored list is the caller's own, so edits made
     * after setting still show through getSchedules.
     */
    private List<Schedule> schedules;

    public ScheduleListResponse() {
        super();
    }

    public ScheduleListResponse(int e, String em) {
        super(e, em);
    }

    public List<Schedule> getSchedules() {
        return schedules;
    }

    public void setSchedules(List<Schedule> schedules) {
        this.schedules = schedules;
    }
}
