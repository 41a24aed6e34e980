/*
 * Request to export user data. getRequestName names the server method to call, and
 * getErrorResponse builds a ResExportAllUserData that carries the given code and message. The
 * request also carries an int array of user id type ids and a file name, and both stay null until
 * they are set.
 */
package welroren.user.bo;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ReqExportAllUserData extends SecPKIRequest {

    private static final long serialVersionUID = 1L;

    private int[] userIdTypeId;
    private String fileName;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.exportAllUserData";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new ResExportAllUserData(errorCode, errorMessage);
    }

    public int[] getUserIdTypeId() {
        return userIdTypeId;
    }

    public void setUserIdTypeId(int[] userIdTypeId) {
        this.userIdTypeId = userIdTypeId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
