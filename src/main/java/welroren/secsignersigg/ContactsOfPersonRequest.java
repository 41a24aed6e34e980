/*
 * Carries a Person and names the server operation that returns that person's contacts. The person
 * is stored and returned as given. A failure is returned as a ContactListResponse holding the code
 * and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.Person;

public class ContactsOfPersonRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100006L;

    private Person person;

    public void setPerson(Person aPerson)
    {
        person = aPerson;
    }

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getContactsOfPerson";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new ContactListResponse(aErrorCode, aErrorMessage);
    }

    public Person getPerson()
    {
        return person;
    }
}
