/*
 * Response to an export request with no fields of its own; the second constructor passes the
 * status code and message to the superclass.
 */
package welroren.user.bo;

import welroren.secpki.api.SecPKIResponse;

public class ResExportAllUserData extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public ResExportAllUserData() {
    }

    public ResExportAllUserData(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
