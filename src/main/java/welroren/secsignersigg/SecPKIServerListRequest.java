/*
 * Parameterless request for reqGetSecPKIServerList on ControlSecAppServer, with failures reported
 * as a ServerArrayResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class SecPKIServerListRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100005L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.ControlSecAppServer.reqGetSecPKIServerList";
    }


    /**
     * Creates a new response from the given code and text on every call.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new ServerArrayResponse(errorCode, errorText);
    }

}
