package welroren.secsignersigg;

/**
 * A certificate read from a smartcard, with the certificate profile it was issued under.
 */
public class SmartcardCertificate {

    private final Certificate3 certificate;
    private final Long certProfileId;

    /**
     * Neither argument is checked: a null certificate or profile ID is stored and later returned
     * as given.
     */
    public SmartcardCertificate(Certificate3 certificate, Long certProfileId) {
        this.certificate = certificate;
        this.certProfileId = certProfileId;
    }

    public Certificate3 getCertificate() {
        return certificate;
    }

    public Long getCertProfileId() {
        return certProfileId;
    }
}
