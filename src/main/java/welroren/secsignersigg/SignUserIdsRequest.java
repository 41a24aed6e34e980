/*
 * Parameterless request for reqGetEmailSignUserIds on EmailSecAppServer, with failures reported as
 * an EmailSignUserIdListResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class SignUserIdsRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100003L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.EmailSecAppServer.reqGetEmailSignUserIds";
    }


    /**
     * Creates a new response from the given code and text on every call.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new EmailSignUserIdListResponse(errorCode, errorText);
    }

}
