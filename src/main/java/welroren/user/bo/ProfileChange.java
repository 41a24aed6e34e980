/*
 * Holds one profile change entry: an old and a new value as Strings, a change type id, the
 * userIdId it belongs to, the modifiedBy and confirmedBy ids, and a creation date. Every field is
 * named in attributeNames, which defAttributes returns. The accessors pass values through
 * unchanged, so any field may still be null when it is read.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class ProfileChange extends BusinessObject {

    private static final long serialVersionUID = 1L;

    /**
     * Each entry is the exact name of a field below, listed in the same order as the declarations.
     */
    private static final String[] attributeNames = {
        "userIdId",
        "profileChangeTypId",
        "oldValue",
        "newValue",
        "modifiedBy",
        "confirmedBy",
        "dateCreated",
    };

    protected Long userIdId;
    protected Long profileChangeTypId;
    protected String oldValue;
    protected String newValue;
    protected Long modifiedBy;
    protected Long confirmedBy;
    protected Date dateCreated;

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

    public Long getProfileChangeTypId() {
        return profileChangeTypId;
    }

    public void setProfileChangeTypId(Long profileChangeTypId) {
        this.profileChangeTypId = profileChangeTypId;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    /**
     * Stays null until it is set, so a caller must check it before unboxing it to a long.
     */
    public Long getConfirmedBy() {
        return confirmedBy;
    }

    public void setConfirmedBy(Long confirmedBy) {
        this.confirmedBy = confirmedBy;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
