package welroren.pintan.bo;

import welroren.secpki.api.SecPKIResponse;

/**
 * Result of a PIN authentication: whether the PIN is valid and the user ID of the account.
 */
public class ResPINAuthentication extends SecPKIResponse {

    private static final long serialVersionUID = 100114L;

    /**
     * Defaults to false, so an error response never reports a valid PIN.
     */
    private boolean pinAuthenticationValid;
    /**
     * Null unless the account's user ID is set.
     */
    private Long userIdId;

    public ResPINAuthentication() {
    }

    public ResPINAuthentication(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }

    public boolean isPINAuthenticationValid() {
        return pinAuthenticationValid;
    }

    public void setPINAuthenticationValidity(boolean valid) {
        this.pinAuthenticationValid = valid;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }
}
