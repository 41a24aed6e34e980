/*
 * Carries an administrator's order to give a PIN account a new PIN: the new PIN travels in newPIN,
 * the server method is named by getRequestName, and a failure comes back as a ResChangePinAdmin
 * holding only status code and message.
 */
package welroren.pintan.bo;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Sets a new PIN for the PIN account given with setAccount, by an administrator.
 */
public class ReqChangePinAdmin extends SecPKIRequest {

    private static final long serialVersionUID = 100117L;

    private String newPIN;

    public String getNewPIN() {
        return newPIN;
    }

    public void setNewPIN(String newPIN) {
        this.newPIN = newPIN;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pintan.PINTANSecAppServer.changePinAdmin";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new ResChangePinAdmin(errorCode, errorMessage);
    }
}
