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
    };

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
}
