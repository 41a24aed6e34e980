/*
 * Parameterless request for the getOrgUnits operation, with failures reported as a
 * HeartbeatResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class OrgUnitsRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100005L;


    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getOrgUnits";
    }


    /**
     * Builds a new response from the given code and text each call.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new HeartbeatResponse(errorCode, errorText);
    }

}
