/*
 * Holds one choice value offered for a person data type, as a string paired with that type's id.
 * Both fields are nullable and set independently; nothing here checks that the type id exists or
 * that the choice is unique.
 */
package welroren.user.bo;

import welroren.secsignersigg.BusinessObject;

public class PersonDataChoice extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "choice",
        "personDataTypeId",
    };

    protected String choice;
    /**
     * The person data type that the choice is offered for.
     */
    protected Long personDataTypeId;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public String getChoice() {
        return choice;
    }

    public void setChoice(String choice) {
        this.choice = choice;
    }

    public Long getPersonDataTypeId() {
        return personDataTypeId;
    }

    public void setPersonDataTypeId(Long personDataTypeId) {
        this.personDataTypeId = personDataTypeId;
    }
}
