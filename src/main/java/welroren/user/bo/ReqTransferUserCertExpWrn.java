/*
 * Request that carries one UserCertExpWrn object to the server method named by getRequestName. A
 * failure is turned into a ResTransferUserCertExpWrn with the given code and message.
 */
package welroren.user.bo;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ReqTransferUserCertExpWrn extends SecPKIRequest {

    private static final long serialVersionUID = 1L;

    private UserCertExpWrn userCertExpWrn;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.transferUserCertExpWrn";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new ResTransferUserCertExpWrn(errorCode, errorMessage);
    }

    public UserCertExpWrn getUserCertExpWrn() {
        return userCertExpWrn;
    }

    /**
     * Stores the object itself, so later edits to it show in this request.
     */
    public void setUserCertExpWrn(UserCertExpWrn userCertExpWrn) {
        this.userCertExpWrn = userCertExpWrn;
    }
}
