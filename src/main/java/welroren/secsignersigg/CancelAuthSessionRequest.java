/*
 * Carries the id of one authentication session to cancel under the server request name below, and
 * reports a failure as a ReadyResponse holding the error code and text.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class CancelAuthSessionRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100004L;

    /**
     * Stays 0 until setAuthSessionId is called.
     */
    private long authSessionId;

    public void setAuthSessionId(long authSessionId) {
        this.authSessionId = authSessionId;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.cancelAuthSession";
    }

    @Override
    public SecPKIResponse getErrorResponse(int error, String errorText) {
        return new ReadyResponse(error, errorText);
    }

    public long getAuthSessionId() {
        return authSessionId;
    }
}
