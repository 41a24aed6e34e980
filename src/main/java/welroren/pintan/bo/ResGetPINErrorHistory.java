/*
 * Answers ReqGetPINErrorHistory with the account's failed logins as a list of PinError; the status
 * constructor, used for errors, leaves the list null rather than empty, so a reader should check
 * for null.
 */
package welroren.pintan.bo;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;

/**
 * The failed logins of a PIN account.
 */
public class ResGetPINErrorHistory extends SecPKIResponse {

    private static final long serialVersionUID = 100120L;

    private List<PinError> pinErrorHistory;

    public ResGetPINErrorHistory() {
    }

    public ResGetPINErrorHistory(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }

    public List<PinError> getPinErrorHistory() {
        return pinErrorHistory;
    }

    public void setPinErrorHistory(List<PinError> pinErrorHistory) {
        this.pinErrorHistory = pinErrorHistory;
    }
}
