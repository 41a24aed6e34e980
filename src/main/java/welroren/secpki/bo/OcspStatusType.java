/*
 * Business object whose only listed attribute is Description; validate makes it required and at
 * most 100 characters long.
 */
package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class OcspStatusType extends BusinessObject {

    private static final long serialVersionUID = 100007L;
    private static final String[]attributeNames = { 
            "Description"
    };
    
    public OcspStatusType() {
        super();
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public boolean isSingleKey() {
        return false;
    }
    
    @Override
    public void validate() throws LengthLimitException {
        String desc = getDescription();
        // The null check runs before length() is called, so a missing description is reported as
        // REQUIRED. A 100-character value passes, while 101 characters throws TOO_LONG.
        if (desc == null)throw new LengthLimitException(this,"Description", BoErrorType.REQUIRED);
        if (desc.length() > 100)throw new LengthLimitException(this,"Description", BoErrorType.TOO_LONG);
    }
}
