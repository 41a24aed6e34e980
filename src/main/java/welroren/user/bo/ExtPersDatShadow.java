/*
 * Holds one record that ties content of a person data type to the person, to a data row by
 * extPersonDataId, and to the id, date and action type of its creation. defAttributes overrides
 * the BusinessObject method and returns a fixed list of eight names. Every field except secSignId
 * is named in that list, so secSignId is reached only through its getter and setter. The other
 * methods are getters and setters with no checks, so any field may be null.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.mobile.bo.SecSignID;
import welroren.secsignersigg.BusinessObject;

public class ExtPersDatShadow extends BusinessObject {

    private static final long serialVersionUID = 1L;

    /**
     * Eight entries. The list opens with shadowOrgId and ends with shadowActionType, and it leaves
     * out secSignId.
     */
    private static final String[] attributeNames = {
        "shadowOrgId",
        "personId",
        "personDataTypeId",
        "content",
        "extPersonDataId",
        "shadowCreatedBy",
        "shadowDateCreated",
        "shadowActionType",
    };

    protected Long shadowOrgId;
    protected Long personId;
    protected Long personDataTypeId;
    protected String content;
    protected Long extPersonDataId;
    protected Long shadowCreatedBy;
    protected Date shadowDateCreated;
    protected SecSignID secSignId;
    protected Integer shadowActionType;

    @Override
    public String[] defAttributes() {
        // Returns the shared static array itself, not a copy, so a caller that writes into it
        // changes the names seen by every instance.
        return attributeNames;
    }

    public Long getShadowOrgId() {
        return shadowOrgId;
    }

    public void setShadowOrgId(Long shadowOrgId) {
        this.shadowOrgId = shadowOrgId;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getPersonDataTypeId() {
        return personDataTypeId;
    }

    public void setPersonDataTypeId(Long personDataTypeId) {
        this.personDataTypeId = personDataTypeId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getExtPersonDataId() {
        return extPersonDataId;
    }

    public void setExtPersonDataId(Long extPersonDataId) {
        this.extPersonDataId = extPersonDataId;
    }

    public Long getShadowCreatedBy() {
        return shadowCreatedBy;
    }

    public void setShadowCreatedBy(Long shadowCreatedBy) {
        this.shadowCreatedBy = shadowCreatedBy;
    }

    public Date getShadowDateCreated() {
        return shadowDateCreated;
    }

    public void setShadowDateCreated(Date shadowDateCreated) {
        this.shadowDateCreated = shadowDateCreated;
    }

    public SecSignID getSecSignId() {
        return secSignId;
    }

    public void setSecSignId(SecSignID secSignId) {
        this.secSignId = secSignId;
    }

    public Integer getShadowActionType() {
        return shadowActionType;
    }

    public void setShadowActionType(Integer shadowActionType) {
        this.shadowActionType = shadowActionType;
    }
}
