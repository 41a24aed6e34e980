/*
 * Links a user contingent id to a user id number, with a confirmed flag. defAttributes returns the
 * three names, which match the fields in the order they are declared.
 */
package welroren.user.bo;

import welroren.secsignersigg.BusinessObject;

public class UsrCntngntAssign extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "userContingentId",
        "userIdID",
        "confirmed",
    };

    protected Long userContingentId;
    /**
     * Spelled userIdID with a capital D here, in the attribute list and in the accessors, unlike
     * userIdId in the other user classes; the spellings have to stay matched.
     */
    protected Long userIdID;
    /**
     * Boxed Boolean, so besides true and false the flag can be null when it was never set.
     */
    protected Boolean confirmed;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getUserContingentId() {
        return userContingentId;
    }

    public void setUserContingentId(Long userContingentId) {
        this.userContingentId = userContingentId;
    }

    public Long getUserIdID() {
        return userIdID;
    }

    public void setUserIdID(Long userIdID) {
        this.userIdID = userIdID;
    }

    public Boolean getConfirmed() {
        return confirmed;
    }

    public void setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
    }
}
