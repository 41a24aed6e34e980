/*
 * Models a named group of SecSign IDs owned by one SecSign ID. Only the owner and name appear in
 * the attribute list, while the member IDs sit in an array that is set and read directly without
 * validation. validate checks the owner, then the name, each required and capped at 255
 * characters.
 */
package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Group consisting of a set of SecSign IDs.
 */
public class SecSignIdGroup extends BusinessObject {

    private static final long serialVersionUID = 100003L;

    /**
     * SecSignID this group belongs to.
     */
    private String ownerSecSignId;

    /**
     * Members of this group.
     */
    private String[] members;

    private static final String[] attributeNames = {
        "OwnerSecSignId",
        "Name"
    };

    @Override
    public void validate() throws LengthLimitException {
        String s = this.getOwnerSecSignId();
        if (null == s)
            throw new LengthLimitException(this, "OwnerSecSignId", BoErrorType.REQUIRED);
        if (s.length() > 255)
            throw new LengthLimitException(this, "OwnerSecSignId", BoErrorType.TOO_LONG);

        // The same local is reused for the inherited name once the owner has passed.
        s = this.getName();
        if (null == s)
            throw new LengthLimitException(this, "Name", BoErrorType.REQUIRED);
        if (s.length() > 255)
            throw new LengthLimitException(this, "Name", BoErrorType.TOO_LONG);
    }

    public String getOwnerSecSignId() {
        return this.ownerSecSignId;
    }

    public void setOwnerSecSignId(String secSignId) {
        this.ownerSecSignId = secSignId;
    }

    /**
     * Returns the array itself, so changes a caller makes to its elements show up in this group.
     */
    public String[] getMembers() {
        return this.members;
    }

    public void setMembers(String[] members) {
        this.members = members;
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

}
