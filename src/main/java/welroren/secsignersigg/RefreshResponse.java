/*
 * Holds nothing beyond SecPKIResponse; both constructors hand their arguments, if any, to the
 * superclass.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class RefreshResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;



    public RefreshResponse() {
        super();
    }

    public RefreshResponse(int e, String em) {
        super(e, em);
    }

}
