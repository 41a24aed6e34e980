package welroren.secsignersigg;

/**
 * A certificate read from a smartcard, with the certificate profile it was issued under.
 */
public class SmartcardCertificate {

    private final ParsedCertificate certificate;
    private final Long certProfileId;

    public SmartcardCertificate(ParsedCertificate certificate, Long certProfileId) {
        this.certificate = certificate;
        this.certProfileId = certProfileId;
    }

    public ParsedCertificate getCertificate() {
        return certificate;
    }

    public Long getCertProfileId() {
        return certProfileId;
    }
}
