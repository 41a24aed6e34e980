/*
 * Names one kind of message receiver; validate requires the inherited name to be present and no
 * longer than 255 characters, and defAttributes exposes only that name.
 */
package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Description of a kind (type) of a receiver (recipient) of a message.
 */
public class ReceiverType extends BusinessObject {
    private static final long serialVersionUID = 100001L;

    private static final String[] attributeNames = {
        "Name"
    };

    /* (non-Javadoc)
     * @see welroren.secsignersigg.BusinessObject#validate()
     */
    @Override
    public void validate () throws LengthLimitException {
        // A null name is reported as REQUIRED before its length is checked, so length is never
        // called on null.
        String value = this.getName();
        if (null == value)
            throw new LengthLimitException(this, "Name", BoErrorType.REQUIRED);
        if (value.length() > 255)
            throw new LengthLimitException(this, "Name", BoErrorType.TOO_LONG);
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }


}
