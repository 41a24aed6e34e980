package welroren.user.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class UserStatusHistory extends BusinessObject {

    private static final long serialVersionUID = 1L;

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
    protected String modifiedBy;
    protected Long userStatusTypeId;
    protected String statusDescription;
    protected Date statusChangeDate;
    protected Long pinErrorCount;
    protected String confirmedBy;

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

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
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

    public Long getPinErrorCount() {
        return pinErrorCount;
    }

    public void setPinErrorCount(Long pinErrorCount) {
        this.pinErrorCount = pinErrorCount;
    }

    public String getConfirmedBy() {
        return confirmedBy;
    }

    public void setConfirmedBy(String confirmedBy) {
        this.confirmedBy = confirmedBy;
    }
}
