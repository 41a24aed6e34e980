/*
 * Answers account creation with the new account as a Pin; the status constructor leaves pin null,
 * as in the error responses that ReqCreateAccount builds.
 */
package welroren.pintan.bo;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PIN account created, without its PIN.
 */
public class ResCreateAccount extends SecPKIResponse {

    private static final long serialVersionUID = 100112L;

    private Pin pin;

    public ResCreateAccount() {
    }

    public ResCreateAccount(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }

    public Pin getPin() {
        return pin;
    }

    public void setPin(Pin pin) {
        this.pin = pin;
    }
}
