/*
 * Parameterless request for the getExtSecSignIdServers operation, with failures reported as an
 * ExtSecSignIdServArrayResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ExtSecSignIdServersRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100001L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getExtSecSignIdServers";
    }


    /**
     * Builds a new error response from the given code and text on every call.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new ExtSecSignIdServArrayResponse(errorCode, errorText);
    }

}
