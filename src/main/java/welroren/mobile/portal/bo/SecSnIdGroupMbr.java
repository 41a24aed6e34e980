/*
 * Links one SecSign ID to a group by the group's numeric ID, one object per membership. validate
 * requires the group ID, then a SecSign ID of at most 255 characters, throwing at the first
 * failure. getIdName names both fields as a combined key, and isPersistent reports false to the
 * base class.
 */
package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SecSnIdGroupMbr extends BusinessObject {

    private static final long serialVersionUID = 100003L;

    /**
     * ID of the group the SecSignID is in.
     */
    private Long secSignIdGroupId;

    /**
     * SecSignID that is in the group.
     */
    private String secSignId;

    private static final String[] attributeNames = {
        "SecSignIdGroupId",
        "SecSignId"
    };

    @Override
    public void validate() throws LengthLimitException {
        // Checked before the SecSign ID, so an object lacking both reports SecSignIdGroupId.
        if (null == this.getSecSignIdGroupId())
            throw new LengthLimitException(this, "SecSignIdGroupId", BoErrorType.REQUIRED);

        String s = this.getSecSignId();
        if (null == s)
            throw new LengthLimitException(this, "SecSignId", BoErrorType.REQUIRED);
        if (s.length() > 255)
            throw new LengthLimitException(this, "SecSignId", BoErrorType.TOO_LONG);
    }

    public Long getSecSignIdGroupId() {
        return this.secSignIdGroupId;
    }

    public void setSecSignIdGroupId(Long id) {
        this.secSignIdGroupId = id;
    }

    public String getSecSignId() {
        return this.secSignId;
    }

    public void setSecSignId(String secSignId) {
        this.secSignId = secSignId;
    }

    /**
     * Two field names joined by a comma, the group first.
     */
    @Override
    public String getIdName() {
        return "secSignIdGroupId,secSignId";
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

}
