/*
 * Holds one sign-up item: a column index, name and alias, a preset value, the Boolean flags
 * immutable, mandatoryColumn and forUserName, and the id of a SignUpConf. Every field is named in
 * attributeNames, which defAttributes returns. The accessors pass values through without any
 * checks.
 */
package welroren.user.bo;

import welroren.secsignersigg.BusinessObject;

public class SignUpItem extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "immutable",
        "presetValue",
        "columnIndex",
        "columnName",
        "signUpConfId",
        "mandatoryColumn",
        "forUserName",
        "columnAlias",
    };

    protected Boolean immutable;
    protected String presetValue;
    /**
     * This is an Integer, so it can be null, and setColumnIndex stores zero or negative values as
     * given; for example, -1 stays -1.
     */
    protected Integer columnIndex;
    protected String columnName;
    protected Long signUpConfId;
    /**
     * Each of the three Boolean flags has three states: null, true or false. Code that unboxes one
     * with if or ! throws NullPointerException when it is null.
     */
    protected Boolean mandatoryColumn;
    protected Boolean forUserName;
    protected String columnAlias;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Boolean getImmutable() {
        return immutable;
    }

    public void setImmutable(Boolean immutable) {
        this.immutable = immutable;
    }

    public String getPresetValue() {
        return presetValue;
    }

    public void setPresetValue(String presetValue) {
        this.presetValue = presetValue;
    }

    public Integer getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(Integer columnIndex) {
        this.columnIndex = columnIndex;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public Long getSignUpConfId() {
        return signUpConfId;
    }

    /**
     * Not checked against any SignUpConf, so an id that matches none is stored as given.
     */
    public void setSignUpConfId(Long signUpConfId) {
        this.signUpConfId = signUpConfId;
    }

    public Boolean getMandatoryColumn() {
        return mandatoryColumn;
    }

    public void setMandatoryColumn(Boolean mandatoryColumn) {
        this.mandatoryColumn = mandatoryColumn;
    }

    public Boolean getForUserName() {
        return forUserName;
    }

    public void setForUserName(Boolean forUserName) {
        this.forUserName = forUserName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }
}
