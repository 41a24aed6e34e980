package welroren.ca.certmanage.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * Type of an event in the history of a smartcard.
 */
public class SmartcardActType extends BusinessObject {

    private static final long serialVersionUID = 20231114116L;

    private static final String[] attributeNames = { "Description" };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }
}
