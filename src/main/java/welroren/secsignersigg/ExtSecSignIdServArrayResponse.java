/*
 * Adds an array of ExtSecSignIdServ objects to SecPKIResponse, exposed through one getter and
 * setter.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.ExtSecSignIdServ;

public class ExtSecSignIdServArrayResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    /**
     * Starts null; setServIds stores the caller's array itself, so later edits to it show in
     * getServIds.
     */
    private ExtSecSignIdServ[] servIds;



    public ExtSecSignIdServArrayResponse() {
        super();
    }

    public ExtSecSignIdServArrayResponse(int e, String em) {
        super(e, em);
    }



    public ExtSecSignIdServ[] getServIds() {
        return this.servIds;
    }

    public void setServIds(ExtSecSignIdServ[] servIds) {
        this.servIds = servIds;
    }
}
