/*
 * Business object for one duplicate-check entry with a duplCheckConfId, an ignoreNullValues flag
 * and a columnName. All three are named by defAttributes and have plain accessors.
 */
package welroren.user.bo;

import welroren.secsignersigg.BusinessObject;

public class DuplCheckItem extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "duplCheckConfId",
        "ignoreNullValues",
        "columnName",
    };

    protected Long duplCheckConfId;
    /**
     * Boxed Boolean, so besides true and false it is null when unset.
     */
    protected Boolean ignoreNullValues;
    protected String columnName;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getDuplCheckConfId() {
        return duplCheckConfId;
    }

    public void setDuplCheckConfId(Long duplCheckConfId) {
        this.duplCheckConfId = duplCheckConfId;
    }

    public Boolean getIgnoreNullValues() {
        return ignoreNullValues;
    }

    public void setIgnoreNullValues(Boolean ignoreNullValues) {
        this.ignoreNullValues = ignoreNullValues;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }
}
