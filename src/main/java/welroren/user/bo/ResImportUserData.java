/*
 * Response to an import request with no fields of its own; it carries only the status code and
 * message, set through the superclass constructor.
 */
package welroren.user.bo;

import welroren.secpki.api.SecPKIResponse;

public class ResImportUserData extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    public ResImportUserData() {
    }

    public ResImportUserData(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }
}
