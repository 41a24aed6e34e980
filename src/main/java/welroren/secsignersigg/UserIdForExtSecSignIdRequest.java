/*
 * Carries an extSecSignId string, a user name and a server id for getUserIdForExtSecSignId, with
 * failures reported as a TimestampResponse2.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class UserIdForExtSecSignIdRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100001L;

    /**
     * The two strings stay null until they are set, and serverId is 0 when setServerId is never
     * called.
     */
    private String extSecSignId;
    private String userName;
    private int serverId;


    public void setExtSecSignId(String extSecSignId) {
        this.extSecSignId = extSecSignId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getUserIdForExtSecSignId";
    }


    /**
     * Creates a new response from the given code and text on every call.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new TimestampResponse2(errorCode, errorText);
    }

    public String getExtSecSignId() {
        return extSecSignId;
    }

    public int getServerId() {
        return serverId;
    }
}
