package welroren.user.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class DuplCheckConf extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "orgId",
        "profileUpdate",
        "duplicateCheckItems",
        "dateChanged",
    };

    protected Long orgId;
    protected String profileUpdate;
    protected String duplicateCheckItems;
    protected Date dateChanged;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getProfileUpdate() {
        return profileUpdate;
    }

    public void setProfileUpdate(String profileUpdate) {
        this.profileUpdate = profileUpdate;
    }

    public String getDuplicateCheckItems() {
        return duplicateCheckItems;
    }

    public void setDuplicateCheckItems(String duplicateCheckItems) {
        this.duplicateCheckItems = duplicateCheckItems;
    }

    public Date getDateChanged() {
        return dateChanged;
    }

    public void setDateChanged(Date dateChanged) {
        this.dateChanged = dateChanged;
    }
}
