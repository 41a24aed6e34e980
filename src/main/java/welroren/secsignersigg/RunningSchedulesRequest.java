/*
 * Parameterless request for reqGetRunningSchedules on ControlSecAppServer, with failures reported
 * as a RoleNameArrayResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class RunningSchedulesRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100003L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.ControlSecAppServer.reqGetRunningSchedules";
    }


    /**
     * Creates a new response from the given code and text on every call.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new RoleNameArrayResponse(errorCode, errorText);
    }

}
