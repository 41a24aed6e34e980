/*
 * Carries a person data type and an array of PersonDataChoice values for getPersonDataChoice, with
 * failures reported as a PersonDataChoicesResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.PersonDataChoice;

public class PersonDataChoiceRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100009L;

    /**
     * Defaults to 0 if setPersonDataType is never called.
     */
    private int personDataType;
    /**
     * Kept by reference as given and null until set.
     */
    private PersonDataChoice[] choices;


    public void setPersonDataType(int personDataType) {
        this.personDataType = personDataType;
    }

    public void setChoices(PersonDataChoice[] choices) {
        this.choices = choices;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getPersonDataChoice";
    }


    /**
     * Builds a new response from the given code and text.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new PersonDataChoicesResponse(errorCode, errorText);
    }

    public int getPersonDataType() {
        return personDataType;
    }

    public PersonDataChoice[] getChoices() {
        return choices;
    }
}
