/*
 * Request for one user's status history, routed by the name from getRequestName, with errors
 * reported as a ResGetUserStatusHistory.
 */
package welroren.user.bo;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ReqGetUserStatusHistory extends SecPKIRequest {

    private static final long serialVersionUID = 1L;

    /**
     * This is a primitive int, so it reads 0 if it is never set and it cannot be null.
     */
    private int userIdId;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getUserStatusHistory";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new ResGetUserStatusHistory(errorCode, errorMessage);
    }

    public int getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(int userIdId) {
        this.userIdId = userIdId;
    }
}
