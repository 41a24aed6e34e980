/*
 * Has no parameters of its own. It only names the server method and supplies the typed response to
 * use when the call fails.
 */
package welroren.secpki.bo;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secsignersigg.UserIdsResponse;

/**
 * Searches the user IDs of the requester's organisation.
 */
public class ReqSearchUserId extends SecPKIRequest {

    private static final long serialVersionUID = 100139L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.searchUserId";
    }

    /**
     * Error replies take the form of a UserIdsResponse holding the code and message.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new UserIdsResponse(errorCode, errorMessage);
    }
}
