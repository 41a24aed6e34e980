/*
 * Parameterless request for the getUserGroupListOfSysAdmin operation, with failures reported as a
 * UserGroupListResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class UserGroupListOfSysAdminRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100009L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getUserGroupListOfSysAdmin";
    }


    /**
     * Creates a new response from the given code and text on every call.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new UserGroupListResponse(errorCode, errorText);
    }

}
