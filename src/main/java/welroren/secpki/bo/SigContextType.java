package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * The BO SigContextType class is the part of the
 * BO layer.
 *
 */
public class SigContextType extends BusinessObject {

    private static final long serialVersionUID = 20180522001L;

    private static final String[] attributeNames = {
        "Description"
    };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public boolean isSingleKey() { return false; }

    /**
     * Implementation of the template method of the superclass.
     */
    @Override
    public void validate() throws LengthLimitException {
        // The description is read through the superclass accessor, since this class holds no field
        // of its own.
        String check = this.getDescription();
        if (check == null) {
            throw new LengthLimitException(this, "Description", BoErrorType.REQUIRED);
        }
        // Null fails as REQUIRED, and anything over 100 characters fails as TOO_LONG. Exactly 100
        // characters passes.
        if (check.length() > 100) {
            throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG);
        }
    }
}
