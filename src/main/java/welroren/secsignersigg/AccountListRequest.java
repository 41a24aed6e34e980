/*
 * Parameterless request for the getAccountList operation, whose failures are reported as a
 * LongStringMapResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class AccountListRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100009L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getAccountList";
    }


    /**
     * Wraps the given code and text in a new LongStringMapResponse on every call.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new LongStringMapResponse(errorCode, errorText);
    }

}
