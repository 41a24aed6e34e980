/*
 * Type record whose SigDocHashTypeID attribute is the base object's own id under another name,
 * listed with a Description attribute.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BusinessObject;

public class SigDocHashType extends BusinessObject {

    private static final long serialVersionUID = 2016032201L;

    /**
     * names of the persistent entries 
     */
    private static final String[] attributeNames = { 
        "SigDocHashTypeID", "Description"
    };

    @Override
    public boolean isSingleKey() { return false; }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }


    /**
     * getId and setId back both accessors, so there is no separate field to keep in step.
     */
    public Long getSigDocHashTypeID() {
        return getId();
    }

    public void setSigDocHashTypeID(Long sigDocHashTypeID) {
        setId(sigDocHashTypeID);
    }
}
