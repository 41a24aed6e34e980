/*
 * Adds an array of PersUsrIdSecSignId objects to the SecPKIResponse base through one getter and
 * setter pair.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.PersUsrIdSecSignId;

public class PersUsrIdArrayResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100007L;

    /**
     * Null until setIdentities is called; the array is stored and returned by reference, so a
     * caller changing an element changes the response.
     */
    private PersUsrIdSecSignId[] identities;



    public PersUsrIdArrayResponse() {
        super();
    }

    public PersUsrIdArrayResponse(int e, String em) {
        super(e, em);
    }



    public PersUsrIdSecSignId[] getIdentities() {
        return this.identities;
    }

    public void setIdentities(PersUsrIdSecSignId[] identities) {
        this.identities = identities;
    }
}
