/*
 * Plain data holder for a user's reminder state: the user id number, how many reminders there
 * were, the reminder type id and the date of the last one. defAttributes returns the four
 * attribute names, which match the protected fields in the order they are declared. The accessors
 * read and write the fields directly.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class UserReminder extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "userIdId",
        "reminderCount",
        "userReminderTypeId",
        "lastReminderDate",
    };

    protected Long userIdId;
    /**
     * Boxed Integer, so an unset count reads as null rather than 0, and callers that unbox it must
     * check for null first.
     */
    protected Integer reminderCount;
    protected Long userReminderTypeId;
    /**
     * The getter returns this Date object itself, so changing the returned date changes the value
     * stored here.
     */
    protected Date lastReminderDate;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public Integer getReminderCount() {
        return reminderCount;
    }

    public void setReminderCount(Integer reminderCount) {
        this.reminderCount = reminderCount;
    }

    public Long getUserReminderTypeId() {
        return userReminderTypeId;
    }

    public void setUserReminderTypeId(Long userReminderTypeId) {
        this.userReminderTypeId = userReminderTypeId;
    }

    public Date getLastReminderDate() {
        return lastReminderDate;
    }

    public void setLastReminderDate(Date lastReminderDate) {
        this.lastReminderDate = lastReminderDate;
    }
}
