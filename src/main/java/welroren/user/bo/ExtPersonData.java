/*
 * Carries one piece of content for a person, tagged with a data type both by id and by name, along
 * with a creator id and a creation date. defAttributes overrides the BusinessObject method with
 * six names that match the six fields one to one. The remaining methods are getters and setters
 * with no checks.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class ExtPersonData extends BusinessObject {

    private static final long serialVersionUID = 1L;

    /**
     * personDataTypeName is listed beside personDataTypeId, so both the id and the name of the
     * type count as attributes.
     */
    private static final String[] attributeNames = {
        "content",
        "personId",
        "personDataTypeId",
        "personDataTypeName",
        "createdBy",
        "dateCreated",
    };

    protected String content;
    protected Long personId;
    protected Long personDataTypeId;
    protected String personDataTypeName;
    protected Long createdBy;
    protected Date dateCreated;

    @Override
    public String[] defAttributes() {
        // Returns the same static array on every call; it is not copied.
        return attributeNames;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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

    public String getPersonDataTypeName() {
        return personDataTypeName;
    }

    public void setPersonDataTypeName(String personDataTypeName) {
        this.personDataTypeName = personDataTypeName;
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
