package welroren.dave.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * A row of the table CryptoKey: the keys of a crypto token. The table holds only its ID here; its schema is checked at
 * the server's start with the others.
 */
public class CryptoKey extends BusinessObject {

    private static final long serialVersionUID = 20261212001L;

    private static final String[] attributeNames = {};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * This is overridden to do nothing, so it never throws LengthLimitException for this class.
     */
    @Override
    public void validate() throws LengthLimitException {
        // no attributes to check
    }
}
