/*
 * Defines one kind of SecSignID deletion by an id and a description, and getIdName names that id
 * as the key.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SecSignIdDelType extends BusinessObject {
    
    private static final long serialVersionUID = 20240716001L;
    private Long secSignIdDelTypeId;
    
    private static final String [] attributeNames = new String [] {"description"};
    
    @Override
    public String [] defAttributes () {
        return attributeNames;
    }
    
    /**
     * The id is checked before the description, so a type missing both reports SecSignIdDelTypeId.
     * The description, read through the inherited getter, must be non-null and at most 255
     * characters.
     */
    @Override
    public void validate() throws LengthLimitException {
        if(getSecSignIdDelTypeId() == null)
            throw new LengthLimitException (this, "SecSignIdDelTypeId", BoErrorType.REQUIRED);
        String str = getDescription();
        if(str == null)
            throw new LengthLimitException (this, "Description", BoErrorType.REQUIRED);
        if(str.length() > 255)
            throw new LengthLimitException (this, "Description", BoErrorType.TOO_LONG);
    }
    
    public Long getSecSignIdDelTypeId() {
        return secSignIdDelTypeId;
    }

    @Override
    public String getIdName() {
        return "secSignIdDelTypeId";
    }
}
