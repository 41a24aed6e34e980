/*
 * Carries the id of an authentication session whose state is queried under the server request name
 * below. Failures come back as a TransactionStatusResponse rather than the ReadyResponse used when
 * cancelling a session.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class GetAuthSessionStateRequest extends SecPKIRequest {

    private static final long serialVersionUID = 20190522001L;

    /**
     * Stays 0 until setAuthSessionId is called.
     */
    private long authSessionId;

    public void setAuthSessionId(long authSessionId) {
        this.authSessionId = authSessionId;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.getAuthSessionState";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String responseText) {
        return new TransactionStatusResponse(errorCode, responseText);
    }

    public long getAuthSessionId() {
        return authSessionId;
    }
} // GetAuthSessionStateRequest
