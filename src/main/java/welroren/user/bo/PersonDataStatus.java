/*
 * Declares a business object with no attributes of its own; defAttributes returns an empty list.
 */
package welroren.user.bo;

import welroren.secsignersigg.BusinessObject;

public class PersonDataStatus extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
    };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }
}
