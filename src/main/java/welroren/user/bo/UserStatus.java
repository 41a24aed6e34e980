/*
 * Holds a user's current status: the type id, a description, who modified and who confirmed it, a
 * PIN error count and the date of the change, with the seven attribute names matching the fields.
 * The static helpers turn a status type id into a readable name through the STATUS_NAMES table.
 * userStatusIsKnown checks the range, the int overload of getUserStatusAsString uses that check to
 * pick a name, and the object overload unwraps the id before calling the int overload.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class UserStatus extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "userStatusTypeId",
        "userIdId",
        "statusDescription",
        "modifiedBy",
        "pinErrorCount",
        "statusChangeDate",
        "confirmedBy",
    };

    protected Long userStatusTypeId;
    protected Long userIdId;
    protected String statusDescription;
    protected Long modifiedBy;
    protected Integer pinErrorCount;
    protected Date statusChangeDate;
    protected Long confirmedBy;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getUserStatusTypeId() {
        return userStatusTypeId;
    }

    public void setUserStatusTypeId(Long userStatusTypeId) {
        this.userStatusTypeId = userStatusTypeId;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Integer getPinErrorCount() {
        return pinErrorCount;
    }

    public void setPinErrorCount(Integer pinErrorCount) {
        this.pinErrorCount = pinErrorCount;
    }

    public Date getStatusChangeDate() {
        return statusChangeDate;
    }

    public void setStatusChangeDate(Date statusChangeDate) {
        this.statusChangeDate = statusChangeDate;
    }

    public Long getConfirmedBy() {
        return confirmedBy;
    }

    public void setConfirmedBy(Long confirmedBy) {
        this.confirmedBy = confirmedBy;
    }

    /**
     * The status types this version knows, indexed by their id.
     */
    private static final String[] STATUS_NAMES = {
        "inactive", "active", "locked", "irrecoverably locked", "frozen"
    };

    /**
     * An id is known when it lies from 0 up to one less than the table length, which is 0 to 4
     * with the five names; negative ids count as unknown.
     */
    public static boolean userStatusIsKnown(int userStatusTypeId) {
        return userStatusTypeId >= 0 && userStatusTypeId < STATUS_NAMES.length;
    }

    public static String getUserStatusAsString(int userStatusTypeId) {
        // Example: 2 gives "locked" and 4 gives "frozen", while 5 or -1 give "unknown" and never
        // index past the table.
        return userStatusIsKnown(userStatusTypeId) ? STATUS_NAMES[userStatusTypeId] : "unknown";
    }

    public static String getUserStatusAsString(UserStatus userStatus) {
        // A missing object or a missing type id both give "unknown" instead of throwing.
        if (userStatus == null || userStatus.getUserStatusTypeId() == null) {
            return "unknown";
        }
        return getUserStatusAsString(userStatus.getUserStatusTypeId().intValue());
    }
}
