/*
 * Record of one past status of a user: the user id number, who modified and who confirmed it, the
 * status type id, a description, the date of the change and a PIN error count. It carries the same
 * seven attributes as UserStatus, but defAttributes lists them in a different order. All accessors
 * read and write the fields directly.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class UserStatusHistory extends BusinessObject {

    private static final long serialVersionUID = 1L;

    /**
     * These names match this class's own field order, not UserStatus's, so code that walks both
     * lists in parallel cannot rely on the positions lining up.
     */
    private static final String[] attributeNames = {
        "userIdId",
        "modifiedBy",
        "userStatusTypeId",
        "statusDescription",
        "statusChangeDate",
        "pinErrorCount",
        "confirmedBy",
    };

    protected Long userIdId;
    protected Long modifiedBy;
    protected Long userStatusTypeId;
    protected String statusDescription;
    protected Date statusChangeDate;
    /**
     * Boxed Integer, so a missing count stays null instead of becoming 0.
     */
    protected Integer pinErrorCount;
    protected Long confirmedBy;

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

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Long getUserStatusTypeId() {
        return userStatusTypeId;
    }

    public void setUserStatusTypeId(Long userStatusTypeId) {
        this.userStatusTypeId = userStatusTypeId;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public Date getStatusChangeDate() {
        return statusChangeDate;
    }

    public void setStatusChangeDate(Date statusChangeDate) {
        this.statusChangeDate = statusChangeDate;
    }

    public Integer getPinErrorCount() {
        return pinErrorCount;
    }

    public void setPinErrorCount(Integer pinErrorCount) {
        this.pinErrorCount = pinErrorCount;
    }

    public Long getConfirmedBy() {
        return confirmedBy;
    }

    public void setConfirmedBy(Long confirmedBy) {
        this.confirmedBy = confirmedBy;
    }
}
