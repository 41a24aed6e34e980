/*
 * Parameterless request for reqGetLicenceInformation, whose failures are reported as a
 * ProcessStatisticsResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class LicenceInformationRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100006L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.reqGetLicenceInformation";
    }


    /**
     * Creates a new response from the given code and text on every call.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new ProcessStatisticsResponse(errorCode, errorText);
    }

}
