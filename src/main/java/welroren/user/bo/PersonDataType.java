/*
 * Describes a kind of person data: whether it is fixed, its data type id, whether values must be
 * unique, who created it and when. The fields are nullable holders with getters and setters, and
 * the static getPersonDataTypeAsString turns a known fixed id into its name without needing an
 * instance.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class PersonDataType extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "fixedType",
        "dataTypeId",
        "uniqueValue",
        "createdBy",
        "dateCreated",
        "description",
    };

    /**
     * Boxed Boolean flags, so null is possible alongside true and false.
     */
    protected Boolean fixedType;
    protected Integer dataTypeId;
    protected Boolean uniqueValue;
    protected Long createdBy;
    protected Date dateCreated;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Boolean getFixedType() {
        return fixedType;
    }

    public void setFixedType(Boolean fixedType) {
        this.fixedType = fixedType;
    }

    public Integer getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Integer dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Boolean getUniqueValue() {
        return uniqueValue;
    }

    public void setUniqueValue(Boolean uniqueValue) {
        this.uniqueValue = uniqueValue;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    /**
     * The names of the fixed external person data types, which the SecPKI server fills itself;
     * "UNKNOWN" for any other id.
     */
    public static String getPersonDataTypeAsString(int personDataTypeId) {
        // Matches only six ids; any other, for example 13 or 0, falls to default and gives
        // UNKNOWN. The parameter is an int, so a null Long passed by a caller throws
        // NullPointerException on unboxing before the switch runs.
        switch (personDataTypeId) {
            case 11:
                return "Ext GUID";
            case 12:
                return "Ext LoginName";
            case 14:
                return "Ext PersonId";
            case 15:
                return "Ext CustomerId";
            case 16:
                return "Ext EPPNShibboleth";
            case 17:
                return "Ext EmployeeNumber";
            default:
                return "UNKNOWN";
        }
    }
}
