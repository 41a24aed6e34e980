/*
 * Ties an object to a person by personId, its only field and only attribute name; the setter
 * accepts null.
 */
package welroren.user.bo;

import welroren.secsignersigg.BusinessObject;

public class IdCard extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "personId",
    };

    protected Long personId;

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
}
