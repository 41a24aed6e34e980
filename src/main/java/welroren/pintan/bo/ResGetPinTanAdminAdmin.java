/*
 * Answers ReqGetPinTanAdminAdmin with the organisation's PIN policy as a PinTanAdmin; the status
 * constructor, which error responses use, leaves it null, so check the status before reading it.
 */
package welroren.pintan.bo;

import welroren.secpki.api.SecPKIResponse;

/**
 * The PIN policy of the administrator's organisation.
 */
public class ResGetPinTanAdminAdmin extends SecPKIResponse {

    private static final long serialVersionUID = 100122L;

    private PinTanAdmin pinTanAdmin;

    public ResGetPinTanAdminAdmin() {
    }

    public ResGetPinTanAdminAdmin(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }

    public PinTanAdmin getPinTanAdmin() {
        return pinTanAdmin;
    }

    public void setPinTanAdmin(PinTanAdmin pinTanAdmin) {
        this.pinTanAdmin = pinTanAdmin;
    }
}
