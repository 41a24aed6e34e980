package welroren.pintan.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * Type of a PIN policy, such as the policy of PIN accounts or of SecSign IDs.
 */
public class PolicyType extends BusinessObject {

    private static final long serialVersionUID = 100104L;

    /**
     * The only attribute; defAttributes hands out this shared array itself, not a copy.
     */
    private static final String[] attributeNames = { "description" };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }
}
