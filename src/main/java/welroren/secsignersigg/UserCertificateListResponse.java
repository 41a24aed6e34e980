/*
 * Extends SecPKIResponse with a list of UserCertificate entries, set and read through one accessor
 * pair.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserCertificate;

public class UserCertificateListResponse extends SecPKIResponse {

    private static final long serialVersionUID = 20200526001L;


    /**
     * Null until setCertificates runs; the getter returns the exact list stored, so changes made
     * through either reference are seen by both holders.
     */
    private List<UserCertificate> certificates;

    public UserCertificateListResponse() {
        super();
    }

    public UserCertificateListResponse(int e, String em) {
        super(e, em);
    }

    public void setCertificates(List<UserCertificate> certs) {
        this.certificates = certs;
    }

    public List<UserCertificate> getCertificates() {
        return this.certificates;
    }

}
