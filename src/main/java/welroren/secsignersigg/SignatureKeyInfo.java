package welroren.secsignersigg;

/**
 * A signature key offered by a remote key service: its certificate and the ID of the key
 * wrapped in the service's HSM.
 */
public class SignatureKeyInfo {
  private final X509Cert sigCert;
  private final String hsmWrappedSigKeyId;

  /**
   * Both values are stored as given; null is not rejected here.
   */
  public SignatureKeyInfo(X509Cert sigCert, String hsmWrappedSigKeyId) {
    this.sigCert = sigCert;
    this.hsmWrappedSigKeyId = hsmWrappedSigKeyId;
  }

  public X509Cert getSigCert() {
    return sigCert;
  }

  public String getHsmWrappedSigKeyId() {
    return hsmWrappedSigKeyId;
  }
}
