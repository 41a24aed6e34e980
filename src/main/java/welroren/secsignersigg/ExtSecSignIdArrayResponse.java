/*
 * Adds an array of ExtSecSignId objects to the SecPKIResponse base through a getter and setter.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.ExtSecSignId;

public class ExtSecSignIdArrayResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    /**
     * Null until setSecSignIds is called; the array reference is stored and returned as is, with
     * no copy made.
     */
    private ExtSecSignId[] secSignIds;



    public ExtSecSignIdArrayResponse() {
        super();
    }

    public ExtSecSignIdArrayResponse(int e, String em) {
        super(e, em);
    }



    public ExtSecSignId[] getSecSignIds() {
        return this.secSignIds;
    }

    public void setSecSignIds(ExtSecSignId[] secSignIds) {
        this.secSignIds = secSignIds;
    }
}
