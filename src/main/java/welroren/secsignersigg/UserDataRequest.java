/*
 * Parameterless request for the getUserData operation, with failures reported as a
 * ChangePasswordResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class UserDataRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100006L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getUserData";
    }


    /**
     * Builds a new response from the given code and text each call.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new ChangePasswordResponse(errorCode, errorText);
    }

}
