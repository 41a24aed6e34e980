/*
 * Parameterless request for getOverSigInfo on PKILongTermArchiveSecAppServer, with failures
 * reported as a BinaryBlocksResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class OverSigInfoRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100005L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKILongTermArchiveSecAppServer.getOverSigInfo";
    }


    /**
     * Creates a new response from the given code and text on every call.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new BinaryBlocksResponse(errorCode, errorText);
    }

}
