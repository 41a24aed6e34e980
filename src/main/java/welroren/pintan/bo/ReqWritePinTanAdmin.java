/*
 * Sends a PinTanAdmin holding the organisation's PIN policy to the server method named by
 * getRequestName; the policy is set with setPinTanAdmin before sending, and a failure comes back
 * as a ResWritePinTanAdmin with only status code and message.
 */
package welroren.pintan.bo;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Stores the PIN policy of the administrator's organisation.
 */
public class ReqWritePinTanAdmin extends SecPKIRequest {

    private static final long serialVersionUID = 100123L;

    private PinTanAdmin pinTanAdmin;

    public PinTanAdmin getPinTanAdmin() {
        return pinTanAdmin;
    }

    public void setPinTanAdmin(PinTanAdmin pinTanAdmin) {
        this.pinTanAdmin = pinTanAdmin;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pintan.PINTANSecAppServer.writePinTanAdmin";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new ResWritePinTanAdmin(errorCode, errorMessage);
    }
}
