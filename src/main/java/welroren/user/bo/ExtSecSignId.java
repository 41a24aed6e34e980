/*
 * Links a SecSign ID string to a user id and to a second id held in extSecSignIdServID.
 * defAttributes returns three names that match the three fields, and the accessors store values
 * without checks.
 */
package welroren.user.bo;

import welroren.secsignersigg.BusinessObject;

public class ExtSecSignId extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "extSecSignIdServID",
        "secSignId",
        "userIdId",
    };

    /**
     * Holds only the id as a Long, and no object is loaded or kept with it.
     */
    protected Long extSecSignIdServID;
    protected String secSignId;
    /**
     * The user ID that the external SecSign ID belongs to.
     */
    protected Long userIdId;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getExtSecSignIdServID() {
        return extSecSignIdServID;
    }

    public void setExtSecSignIdServID(Long extSecSignIdServID) {
        this.extSecSignIdServID = extSecSignIdServID;
    }

    public String getSecSignId() {
        return secSignId;
    }

    public void setSecSignId(String secSignId) {
        this.secSignId = secSignId;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }
}
