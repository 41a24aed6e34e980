package welroren.secsignersigg;

/**
 * A signature key offered by a remote key service: its certificate and the ID of the key
 * wrapped in the service's HSM.
 */
public class SignatureKeyInfo {
  private final Certificate3 sigCert;
  /**
   * Only the key's identifier inside the HSM; the key material itself is not held here.
   */
  private final String hsmWrappedSigKeyId;

  public SignatureKeyInfo(Certificate3 sigCert, String hsmWrappedSigKeyId) {
    this.sigCert = sigCert;
    this.hsmWrappedSigKeyId = hsmWrappedSigKeyId;
  }

  public Certificate3 getSigCert() {
    return sigCert;
  }

  public String getHsmWrappedSigKeyId() {
    return hsmWrappedSigKeyId;
  }
}
