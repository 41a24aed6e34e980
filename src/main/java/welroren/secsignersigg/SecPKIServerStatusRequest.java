/*
 * Parameterless request for the getSecPKIServerStatus operation, with failures reported as a
 * SignProfileResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class SecPKIServerStatusRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100006L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getSecPKIServerStatus";
    }


    /**
     * Creates a new response from the given code and text on every call.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new SignProfileResponse(errorCode, errorText);
    }

}
