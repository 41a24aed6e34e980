package welroren.pintan.bo;

import welroren.secpki.api.SecPKIResponse;

/**
 * Result of a PIN change by an administrator.
 */
public class ResChangePinAdmin extends SecPKIResponse {

    private static final long serialVersionUID = 100118L;

    public ResChangePinAdmin() {
    }

    /**
     * Used by ReqChangePinAdmin.getErrorResponse to carry the error code and message.
     */
    public ResChangePinAdmin(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
