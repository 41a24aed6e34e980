/*
 * Describes an action code type by its inherited description and the id of the log subject type it
 * belongs to. It sorts and prints by that description.
 */
package welroren.log.bo;

import welroren.secsignersigg.BusinessObject;

public class ActionCodeType extends BusinessObject implements Comparable<ActionCodeType> {
    private static final long serialVersionUID = 20211024001L;

    private static final String[] attributeNames = {"Description","LogSubjectTypeId"};

    @Override
    public boolean isSingleKey() {
        return false;
    }

    @Override
    public String[] defAttributes() {
        return ActionCodeType.attributeNames;
    }
    
    @Override
    public int compareTo(ActionCodeType act) {
        // A null argument sorts before this object. Null descriptions sort before non-null ones,
        // two nulls compare equal, and all other cases use String ordering.
        if (act == null)
            return 1;
        if (act.description == null)
            return description == null ? 0 : 1;
        if (description == null)
            return -1;
        return description.compareTo(act.description);
    }

    @Override
    public String toString() {
        return getDescription();
    }

    /**
     * Kept in its own field, while LogSubjectType stores its id in the inherited id.
     */
    private Long logSubjectTypeId;

    public Long getLogSubjectTypeId() {
        return logSubjectTypeId;
    }

    public void setLogSubjectTypeId(Long logSubjectTypeId) {
        this.logSubjectTypeId = logSubjectTypeId;
    }
}
