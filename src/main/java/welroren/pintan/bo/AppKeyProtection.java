package welroren.pintan.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * Kind of protection of the keys of an app, referred to by the PIN policy.
 */
public class AppKeyProtection extends BusinessObject {

    private static final long serialVersionUID = 100105L;

    private static final String[] attributeNames = { "description" };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }
}
