/*
 * Lookup entry for an action type, keyed by an integer actionTypeId. It needs a description of at
 * most 255 characters.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class ActionType extends BusinessObject {

    /**
     * Known actionTypeId values as boxed Integers, for comparing with getActionTypeId results.
     */
    public static final Integer ACTION_TYPE_1 = 1;
    public static final Integer ACTION_TYPE_2 = 2;
    public static final Integer ACTION_TYPE_3 = 3;
    public static final Integer ACTION_TYPE_20 = 20;
    public static final Integer ACTION_TYPE_21 = 21;
    public static final Integer ACTION_TYPE_22 = 22;
    public static final Integer ACTION_TYPE_23 = 23;


    private static final long serialVersionUID = 20240716001L;

    /**
     * getIdName names this as the id column, and it is not in attributeNames.
     */
    private Integer actionTypeId;

    private static final String[] attributeNames = {"Description"};

    @Override
    public boolean isSingleKey() { return false; }

    @Override
    public String[] defAttributes() {
        return ActionType.attributeNames;
    }

    @Override
    public void validate() throws LengthLimitException {

        // The id is checked before the description, so an object missing both reports
        // ActionTypeId.
        if(this.getActionTypeId() == null ) {
            throw new LengthLimitException(this, "ActionTypeId", BoErrorType.REQUIRED);
        }

        String description = this.getDescription();
        if(description == null) {
            throw new LengthLimitException(this, "Description", BoErrorType.REQUIRED);
        }
        // Up to 255 characters pass, and 256 throw TOO_LONG.
        if(description.length() > 255) {
            throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG);
        }
    }

    @Override
    public String getIdName() {
        return "actionTypeId";
    }

    public Integer getActionTypeId() {
        return actionTypeId;
    }
}
