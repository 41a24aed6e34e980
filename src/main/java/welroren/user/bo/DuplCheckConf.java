/*
 * Business object for a duplicate-check setup, holding orgId, a profileUpdate flag, dateChanged,
 * modifiedBy and a list of DuplCheckItem entries. defAttributes names the four scalar fields but
 * not the item list, which moves only through its getter and setter.
 */
package welroren.user.bo;

import java.util.Date;
import java.util.List;

import welroren.secsignersigg.BusinessObject;

public class DuplCheckConf extends BusinessObject {

    private static final long serialVersionUID = 1L;

    /**
     * The order here differs from the field order, with modifiedBy first.
     */
    private static final String[] attributeNames = {
        "modifiedBy",
        "orgId",
        "profileUpdate",
        "dateChanged",
    };

    protected Long orgId;
    protected Boolean profileUpdate;
    /**
     * Not listed in attributeNames; null until set, and the setter keeps the caller's list without
     * copying.
     */
    protected List<DuplCheckItem> duplicateCheckItems;
    protected Date dateChanged;

    protected Long modifiedBy;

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

    public Boolean getProfileUpdate() {
        return profileUpdate;
    }

    public void setProfileUpdate(Boolean profileUpdate) {
        this.profileUpdate = profileUpdate;
    }

    public List<DuplCheckItem> getDuplicateCheckItems() {
        return duplicateCheckItems;
    }

    public void setDuplicateCheckItems(List<DuplCheckItem> duplicateCheckItems) {
        this.duplicateCheckItems = duplicateCheckItems;
    }

    public Date getDateChanged() {
        return dateChanged;
    }

    public void setDateChanged(Date dateChanged) {
        this.dateChanged = dateChanged;
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }
}
