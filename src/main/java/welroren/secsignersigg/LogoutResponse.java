/*
 * Carries nothing beyond SecPKIResponse; each constructor just forwards to the matching superclass
 * constructor.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class LogoutResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;



    public LogoutResponse() {
        super();
    }

    public LogoutResponse(int e, String em) {
        super(e, em);
    }

}
