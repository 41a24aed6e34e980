/*
 * Describes a log subject type by its inherited description, sorts and prints by that description,
 * and keeps its type id in the inherited id.
 */
package welroren.log.bo;

import welroren.secsignersigg.BusinessObject;

public class LogSubjectType extends BusinessObject implements Comparable<LogSubjectType> {
    private static final long serialVersionUID = 100007L;

    private static final String[] attributeNames = {"Description","LogSubjectTypeId"};

    @Override
    public boolean isSingleKey() {
        return false;
    }
    
    @Override
    public String[] defAttributes() {
        return LogSubjectType.attributeNames;
    }
    
    @Override
    public int compareTo(LogSubjectType subj) {
        // Null arguments and null descriptions sort first, and two null descriptions compare
        // equal.
        if (subj == null)
            return 1;
        if (subj.description == null)
            return description == null ? 0 : 1;
        if (description == null)
            return -1;
        return description.compareTo(subj.description);
    }

    @Override
    public String toString() {
        return getDescription();
    }

    /**
     * Reads and writes the inherited id, so setLogSubjectTypeId and setId change the same value.
     */
    public Long getLogSubjectTypeId() {
        return getId();
    }

    public void setLogSubjectTypeId(Long logSubjectTypeId) {
        setId(logSubjectTypeId);
    }
}
