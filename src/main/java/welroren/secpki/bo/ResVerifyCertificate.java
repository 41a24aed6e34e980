/*
 * Returns the result of one certificate check, as a Boolean verdict and a CertCheckResult with the
 * details.
 */
package welroren.secpki.bo;

import welroren.secpki.api.SecPKIResponse;
import welroren.secsignersigg.CertCheckResult;

/**
 * Result of the check of a certificate.
 */
public class ResVerifyCertificate extends SecPKIResponse {

    private static final long serialVersionUID = 100138L;

    /**
     * It is boxed, so null stays distinct from false. Both constructors leave it null, including
     * the one used for error responses.
     */
    private Boolean valid;
    private CertCheckResult certCheckResult;

    public ResVerifyCertificate() {
    }

    public ResVerifyCertificate(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }

    public Boolean getValid() {
        return valid;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    public CertCheckResult getCertCheckResult() {
        return certCheckResult;
    }

    public void setCertCheckResult(CertCheckResult certCheckResult) {
        this.certCheckResult = certCheckResult;
    }
}
