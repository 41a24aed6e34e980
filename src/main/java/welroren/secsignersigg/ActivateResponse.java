/*
 * Response type that adds no state; each constructor hands its arguments, if any, straight to
 * SecPKIResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class ActivateResponse extends SecPKIResponse {

    private static final long serialVersionUID = 20220311001L;

    public ActivateResponse() {
        super();
    }

    public ActivateResponse(int e, String em) {
        super(e, em);
    }
}
