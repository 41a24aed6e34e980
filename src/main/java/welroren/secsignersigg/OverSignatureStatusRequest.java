/*
 * Parameterless request for reqGetOverSignatureStatus on PKILongTermArchiveSecAppServer, with
 * failures reported as a RunSummaryResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class OverSignatureStatusRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100005L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqGetOverSignatureStatus";
    }


    /**
     * Creates a new response from the given code and text on every call.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new RunSummaryResponse(errorCode, errorText);
    }

}
