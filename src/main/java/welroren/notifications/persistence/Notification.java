/*
 * Holds one user notification: whom it targets (userId, orgId), a reference string, its type and
 * details, and flags for required action, periodic check, read, archived, resolved and reminder
 * emails. The inherited start date is redirected to the dateCreated field, so getStartDate,
 * setStartDate, getDateCreated and setDateCreated all share one value. Several flags have two
 * accessor spellings that touch the same field. Every flag is a Boolean object and may be null,
 * including the values returned by isRead, isArchived and isResolved.
 */
package welroren.notifications.persistence;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class Notification extends BusinessObject
{
    private static final long serialVersionUID = 20241010001L;

    /**
     * Attribute names are written in lower camel case, e.g. dateCreated and isRead, matching the
     * field names rather than the capitalized style of the other business objects.
     */
    private static final String[] attributeNames =
    {
      "dateCreated", "refId", "orgId", "userId", "notificationType","details",
      "requiredAction", "periodicCheck", "isRead", "isArchived", "archivedAt",
      "reminderEmails", "lastEmailSent","isResolved","reminderCount"
    };

    private Date dateCreated;
    private Long userId;
    private String refId;
    private Long orgId;
    private String notificationType;
    private String details;
    private Boolean requiredAction;
    private Boolean periodicCheck;
    private Boolean isRead;
    private Boolean isArchived;
    private Date  archivedAt;
    private Boolean reminderEmails;
    private Date lastEmailSent;
    private Boolean isResolved;
    private Long reminderCount;

    // === Setters ===
    public void setPersistedId(Long id) {
        super.setId(id);
    }

    public void setRequiredAction(Boolean requiredAction) {
        this.requiredAction = requiredAction;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    /**
     * setRead and setIsRead both write isRead, as do setArchived/setIsArchived and
     * setResolved/setIsResolved for their own fields, so renaming a field must keep both accessors
     * in step.
     */
    public void setRead(Boolean read) {
        this.isRead = read;
    }

    public void setArchived(Boolean archived) {
        this.isArchived = archived;
    }

    public void setArchivedAt(Date archivedAt) {
        this.archivedAt = archivedAt;
    }

    public void setReminderEmails(Boolean reminderEmails) {
        this.reminderEmails = reminderEmails;
    }

    public void setLastEmailSent(Date lastEmailSent) {
        this.lastEmailSent = lastEmailSent;
    }

    /**
     * Overriding both start-date accessors makes the base class's start date and dateCreated one
     * value: setStartDate(d) followed by getDateCreated() returns d.
     */
    @Override
    public void setStartDate(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setResolved(Boolean resolved) {
        isResolved = resolved;
    }

    public void setPeriodicCheck(Boolean periodicCheck) {
        this.periodicCheck = periodicCheck;
    }

    // === Getters ===

    public Long getPersistedId() {
        return id;
    }

    public String getDetails() {
        return details;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getRefId() {
        return refId;
    }

    /**
     * Returns the wrapper, so a caller that uses it directly in a boolean condition gets a
     * NullPointerException when the flag was never set.
     */
    public Boolean isRead() {
        return isRead;
    }

    public Boolean isArchived() {
        return isArchived;
    }

    @Override
    public Date getStartDate() {
        return dateCreated;
    }

    public Boolean getReminderEmails() {
        return reminderEmails;
    }

    public Date getLastEmailSent() {
        return lastEmailSent;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public Boolean isResolved() {
        return isResolved;
    }

    public Date getArchivedAt() {
        return archivedAt;
    }

    /**
     * reminderCount is a Long and starts as null, not 0.
     */
    public void setReminderCount(Long reminderCount) {
        this.reminderCount = reminderCount;
    }

    public Long getReminderCount() {
        return reminderCount;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order, but not the inherited id.
        return "Notification{" +
                "dateCreated=" + dateCreated +
                ", userId=" + userId +
                ", refId='" + refId + '\'' +
                ", orgId=" + orgId +
                ", notificationType='" + notificationType + '\'' +
                ", details='" + details + '\'' +
                ", requiredAction=" + requiredAction +
                ", periodicCheck=" + periodicCheck +
                ", isRead=" + isRead +
                ", isArchived=" + isArchived +
                ", archivedAt=" + archivedAt +
                ", reminderEmails=" + reminderEmails +
                ", lastEmailSent=" + lastEmailSent +
                ", isResolved=" + isResolved +
                ", reminderCount=" + reminderCount +
                '}';
    }

    //####################################################################################################

    @Override
    public String[] defAttributes(){ return attributeNames; }


    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Boolean getRequiredAction() {
        return requiredAction;
    }

    public Boolean getPeriodicCheck() {
        return periodicCheck;
    }

    public Boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(Boolean isRead) {
        this.isRead = isRead;
    }

    public Boolean getIsArchived() {
        return isArchived;
    }

    public void setIsArchived(Boolean isArchived) {
        this.isArchived = isArchived;
    }

    public Boolean getIsResolved() {
        return isResolved;
    }

    public void setIsResolved(Boolean isResolved) {
        this.isResolved = isResolved;
    }
}// end Notification
