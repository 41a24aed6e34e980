/*
 * Response that carries a UserCertExpWrn object back, while the superclass holds the status code
 * and message. The field stays null when the response is built through the error constructor.
 */
package welroren.user.bo;

import welroren.secpki.api.SecPKIResponse;

public class ResTransferUserCertExpWrn extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    private UserCertExpWrn userCertExpWrn;

    public ResTransferUserCertExpWrn() {
    }

    public ResTransferUserCertExpWrn(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }

    public UserCertExpWrn getUserCertExpWrn() {
        return userCertExpWrn;
    }

    public void setUserCertExpWrn(UserCertExpWrn userCertExpWrn) {
        this.userCertExpWrn = userCertExpWrn;
    }
}
