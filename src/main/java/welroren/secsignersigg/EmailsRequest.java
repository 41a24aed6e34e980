/*
 * Parameterless request that names getEmails on EmailSecAppServer, with failures reported as an
 * EmailArrayResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class EmailsRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100001L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.EmailSecAppServer.getEmails";
    }


    /**
     * A new response is built from the given code and text on each call.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new EmailArrayResponse(errorCode, errorText);
    }

}
