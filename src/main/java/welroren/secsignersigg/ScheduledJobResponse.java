/*
 * Response describing a scheduled job through a boxed schedule id, a boxed priority and a
 * scheduled date, each set and read through a plain setter and getter pair.
 */
package welroren.secsignersigg;

import java.util.Date;

import welroren.secpki.api.SecPKIResponse;

public class ScheduledJobResponse extends SecPKIResponse {
  private static final long serialVersionUID = 100007l;

  /**
   * All three fields are object types, so each stays null until its setter runs.
   */
  private Long scheduleId;
  private Integer priority;
  private Date scheduledAt;

  public ScheduledJobResponse() {
  }

  public ScheduledJobResponse(int errCode, String errText) {
    super(errCode, errText);
  }

  public void setScheduleId(Long scheduleId) {
    this.scheduleId = scheduleId;
  }
  public Long getScheduleId() {
    return this.scheduleId;
  }
  public void setPriority(Integer priority) {
    this.priority = priority;
  }
  public Integer getPriority() {
    return this.priority;
  }
  public void setScheduledAt(Date scheduledAt) {
    this.scheduledAt = scheduledAt;
  }
  public Date getScheduledAt() {
    return this.scheduledAt;
  }
}
