package welroren.secsignersigg;

/**
 * A certificate read from a smartcard, with the certificate profile it was issued under.
 */
public class SmartcardCertificate {

    private final X509Cert certificate;
    private final Long certProfileId;

    public SmartcardCertificate(X509Cert certificate, Long certProfileId) {
        this.certificate = certificate;
        this.certProfileId = certProfileId;
    }

    public X509Cert getCertificate() {
        return certificate;
    }

    public Long getCertProfileId() {
        return certProfileId;
    }
}
