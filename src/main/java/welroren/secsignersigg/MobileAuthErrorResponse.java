/*
 * Abstract base for the mobile authentication error responses; both constructors defer to
 * SecPKIResponse, with the two-argument one passing the code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public abstract class MobileAuthErrorResponse extends SecPKIResponse {
    private static final long serialVersionUID = 100004L;

    protected MobileAuthErrorResponse() {
    }

    protected MobileAuthErrorResponse(int errorCode, String errorMsg) {

        super(errorCode, errorMsg);
    }

}
