/*
 * Parameterless request for pingServer on ControlSecAppServer, with failures reported as a
 * CloseResponse2.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class PingServerRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100003L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.ControlSecAppServer.pingServer";
    }


    /**
     * Builds a new response from the given code and text each call.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new CloseResponse2(errorCode, errorText);
    }

}
