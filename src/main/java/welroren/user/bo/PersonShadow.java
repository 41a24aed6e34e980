/*
 * Holds one shadow record of a person: the person id, a shadow org id, a shadowCreatedBy id, a
 * creation date, an Integer action type, a first and last name, and a SecSignID object.
 * defAttributes hands back the static list of attribute names, which names every field except
 * secSignId. Each accessor stores or returns the value exactly as given, with no checks and no
 * copies. Every field starts out null, because none has an initializer.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.mobile.bo.SecSignID;
import welroren.secsignersigg.BusinessObject;

public class PersonShadow extends BusinessObject {

    private static final long serialVersionUID = 1L;

    /**
     * Each string spells a field name exactly, so renaming a field means changing its entry here
     * too.
     */
    private static final String[] attributeNames = {
        "personId",
        "shadowOrgId",
        "shadowCreatedBy",
        "shadowDateCreated",
        "shadowActionType",
        "firstName",
        "lastName",
    };

    protected Long personId;
    protected Long shadowOrgId;
    protected Long shadowCreatedBy;
    protected Date shadowDateCreated;
    protected Integer shadowActionType;
    protected SecSignID secSignId;
    protected String firstName;
    protected String lastName;

    /**
     * Returns the shared static array itself, not a copy, so a caller that writes into the result
     * changes it for every PersonShadow.
     */
    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getShadowOrgId() {
        return shadowOrgId;
    }

    public void setShadowOrgId(Long shadowOrgId) {
        this.shadowOrgId = shadowOrgId;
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

    /**
     * Stores the caller's Date object itself, so changing that Date later also changes this
     * record's shadowDateCreated.
     */
    public void setShadowDateCreated(Date shadowDateCreated) {
        this.shadowDateCreated = shadowDateCreated;
    }

    public SecSignID getSecSignId() {
        return secSignId;
    }

    public void setSecSignId(SecSignID secSignId) {
        this.secSignId = secSignId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Integer getShadowActionType() {
        return shadowActionType;
    }

    public void setShadowActionType(Integer shadowActionType) {
        this.shadowActionType = shadowActionType;
    }
}
