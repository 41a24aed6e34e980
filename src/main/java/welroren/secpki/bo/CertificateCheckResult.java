package welroren.secpki.bo;

import welroren.secsignersigg.CertCheckResult;

/**
 * Result of the check of a signer's certificate, as the server returns it for a verified
 * signature, with the ID under which the certificate is kept.
 */
public class CertificateCheckResult extends CertCheckResult {

    private static final long serialVersionUID = 100132L;

    private String certificateId;

    public String getCertificateId() {
        return certificateId;
    }

    public void setCertificateId(String certificateId) {
        this.certificateId = certificateId;
    }
}
