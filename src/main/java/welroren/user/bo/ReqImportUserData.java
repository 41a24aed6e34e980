/*
 * Request to import user data from the named file. getRequestName gives the server method name,
 * and getErrorResponse wraps an error code and message in a ResImportUserData.
 */
package welroren.user.bo;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ReqImportUserData extends SecPKIRequest {

    private static final long serialVersionUID = 1L;

    private String fileName;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.importUserData";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new ResImportUserData(errorCode, errorMessage);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
