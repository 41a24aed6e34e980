/*
 * Defines one kind of SecSignID use with a description and a saveActive flag; validate requires
 * the description and limits it to 100 characters.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SecSignIDUseType extends BusinessObject {

    private Boolean saveActive;
    private static final long serialVersionUID = 20230315001L;
    
    private static final String[] attributeNames = new String[]{"Description", "saveActive"};

    @Override
    public String [] defAttributes () {
        return attributeNames;
    }

    /**
     * The description comes from the inherited getDescription. Example: a 101-character
     * description fails with TOO_LONG and a null one fails with REQUIRED; saveActive is not
     * checked.
     */
    @Override
    public void validate () throws LengthLimitException {
        String str = getDescription();
        if (str == null)
            throw new LengthLimitException (this, "Description", BoErrorType.REQUIRED);
        if(str.length() > 100)
            throw new LengthLimitException (this, "Description", BoErrorType.TOO_LONG);
    }

    public Boolean getSaveActive () {
        return saveActive;
    }

    public void setSaveActive (Boolean saveActive) {
        this.saveActive = saveActive;
    }
}
