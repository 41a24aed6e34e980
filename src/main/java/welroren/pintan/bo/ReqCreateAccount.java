package welroren.pintan.bo;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Creates a PIN account; the new account's name and PIN are set with setAccount and setPIN.
 */
public class ReqCreateAccount extends SecPKIRequest {

    private static final long serialVersionUID = 100111L;

    /**
     * No fields of its own: name and PIN travel in the inherited fields of setAccount and setPIN.
     */
    @Override
    public String getRequestName() {
        return "welroren.secappserver.pintan.PINTANSecAppServer.createAccount";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new ResCreateAccount(errorCode, errorMessage);
    }
}
