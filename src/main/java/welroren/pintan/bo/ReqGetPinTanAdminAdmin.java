/*
 * Asks for the PIN policy of the administrator's organisation; it carries no fields beyond what
 * SecPKIRequest holds, and errors come back as a ResGetPinTanAdminAdmin with only status code and
 * message.
 */
package welroren.pintan.bo;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Reads the PIN policy of the administrator's organisation.
 */
public class ReqGetPinTanAdminAdmin extends SecPKIRequest {

    private static final long serialVersionUID = 100121L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pintan.PINTANSecAppServer.getPinTanAdminAdmin";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new ResGetPinTanAdminAdmin(errorCode, errorMessage);
    }
}
