/*
 * Describes a notification mode by its name and turns numeric mode codes, such as SdeMessage's
 * notify-sender mode, into those names. validate requires a name of at most 255 characters.
 */
package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Description of a notification mode.
 */
public class NotificationMode extends BusinessObject {

    private static final long serialVersionUID = 100002L;

    /**
     * Attributes of a notification mode: its name.
     */
    private static final String[] attributeNames = {
        "Name",
    };

    /**
     * Maps 1, 2 and 3 to never, once and always; any other value, such as 0 or 4, throws
     * IllegalArgumentException instead of returning null.
     */
    public static String toModeName(int mode) {
        String result;
        switch (mode) {
        case 1:
            result = "never";
            break;

        case 2:
            result = "once";
            break;

        case 3:
            result = "always";
            break;

        default:
            throw new IllegalArgumentException("Illegal notification mode " + mode);
        }
        return result;
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /* (non-Javadoc)
     * @see welroren.secsignersigg.BusinessObject#validate()
     */
    @Override
    public void validate() throws LengthLimitException {
        // The name comes from the inherited getName.
        String value = this.getName();
        if (null == value)
            throw new LengthLimitException(this, "Name", BoErrorType.REQUIRED);
        if (value.length() > 255)
            throw new LengthLimitException(this, "Name", BoErrorType.TOO_LONG);
    }
}
