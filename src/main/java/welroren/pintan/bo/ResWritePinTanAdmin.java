/*
 * Answers ReqWritePinTanAdmin with only a status code and message, since storing a policy returns
 * no data.
 */
package welroren.pintan.bo;

import welroren.secpki.api.SecPKIResponse;

/**
 * Result of storing a PIN policy.
 */
public class ResWritePinTanAdmin extends SecPKIResponse {

    private static final long serialVersionUID = 100124L;

    public ResWritePinTanAdmin() {
    }

    public ResWritePinTanAdmin(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
