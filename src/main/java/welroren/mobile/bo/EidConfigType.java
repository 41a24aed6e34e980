/*
 * Lookup entry naming an eID config type by its inherited description. validate requires that
 * description and limits it to 125 characters.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class EidConfigType extends BusinessObject {

    private static final long serialVersionUID = 20240422001L;

    private static final String[] attributeNames = {"Description"};

    @Override
    public String[] defAttributes() { return EidConfigType.attributeNames; }

    @Override
    public void validate() throws LengthLimitException {

        String description = this.getDescription();
        if(description == null) {
            throw new LengthLimitException(this, "Description", BoErrorType.REQUIRED);
        }
        if(description.length() > 125) {
            // 125 characters pass, and 126 throw TOO_LONG.
            throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG);
        }
    }
}
