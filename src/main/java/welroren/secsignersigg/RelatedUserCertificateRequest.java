/*
 * Pairs a UserCertificate with an optional related id for reqGetRelatedUserCertificate, with
 * failures reported as a UserCertificateListResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserCertificate;

public class RelatedUserCertificateRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100007L;

    /**
     * The certificate object is kept by reference, and both fields stay null until their setters
     * run.
     */
    private UserCertificate userCertificate;
    private Integer relatedId;


    public void setUserCertificate(UserCertificate userCertificate) {
        this.userCertificate = userCertificate;
    }

    public UserCertificate getUserCertificate() {
        return userCertificate;
    }

    public void setRelatedId(Integer relatedId) {
        this.relatedId = relatedId;
    }

    public Integer getRelatedId() {
        return relatedId;
    }


    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.reqGetRelatedUserCertificate";
    }


    /**
     * Builds a new response from the given code and text each call.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new UserCertificateListResponse(errorCode, errorText);
    }

}
