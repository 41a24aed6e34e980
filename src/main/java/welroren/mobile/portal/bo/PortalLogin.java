/*
 * Records a login by a SecSign ID together with its creation time, held as a Long rather than a
 * Date. validate checks only the SecSign ID, which is required and at most 255 characters; the
 * time may be left unset.
 */
package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * A record of a portal login.
 */
public class PortalLogin extends BusinessObject {

    private static final long serialVersionUID = 100002L;

    /**
     * SecSign ID of the user who performed the login.
     */
    private String secSignId;

    /**
     * Date of the login.
     */
    private Long dateCreated;

    /**
     * Shared static array returned as is by defAttributes.
     */
    private static final String[] attributeNames = {
        "httpReferrerId",
        "secSignId",
        "DateCreated"
    };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LengthLimitException {
        String secSignId2 = this.getSecSignId();
        if (null == secSignId2)
            throw new LengthLimitException(this, "SecSignId", BoErrorType.REQUIRED);
        // Exactly 255 characters passes; 256 throws TOO_LONG.
        if (secSignId2.length() > 255)
            throw new LengthLimitException(this, "SecSignId", BoErrorType.TOO_LONG);
    }

    public String getSecSignId() {
        return secSignId;
    }

    public void setSecSignId(String secSignId) {
        this.secSignId = secSignId;
    }

    public void setDateCreated(Long dateCreated) {
        this.dateCreated = dateCreated;
    }

}
