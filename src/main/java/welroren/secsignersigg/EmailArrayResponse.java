/*
 * Adds an array of Email objects to SecPKIResponse through one getter and setter pair.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.Email;

public class EmailArrayResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    /**
     * Null until setEmails is called; the getter returns that same array, so changes to it are
     * shared.
     */
    private Email[] emails;



    public EmailArrayResponse() {
        super();
    }

    public EmailArrayResponse(int e, String em) {
        super(e, em);
    }



    public Email[] getEmails() {
        return this.emails;
    }

    public void setEmails(Email[] emails) {
        this.emails = emails;
    }

}
