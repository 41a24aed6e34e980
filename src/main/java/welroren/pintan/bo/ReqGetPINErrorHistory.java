/*
 * Asks the server method named by getRequestName for the failed logins of the PIN account named in
 * extAccountName; the answer is a ResGetPINErrorHistory, and on error getErrorResponse builds one
 * that carries only the status code and message.
 */
package welroren.pintan.bo;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Reads the failed logins of a PIN account.
 */
public class ReqGetPINErrorHistory extends SecPKIRequest {

    private static final long serialVersionUID = 100119L;

    private String extAccountName;

    public String getExtAccountName() {
        return extAccountName;
    }

    public void setExtAccountName(String extAccountName) {
        this.extAccountName = extAccountName;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pintan.PINTANSecAppServer.getPINErrorHistory";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new ResGetPINErrorHistory(errorCode, errorMessage);
    }
}
