package welroren.secsignersigg;

/**
 * Result of the initialization of the sign units by the SecSigner API: the signature
 * certificate delivered by the card, or the error if the initialization was canceled.
 */
public class SecSignerInitResult {

  /** The signature certificate, null after a cancel. */
  private byte[] sigCert;
  /** The authentication certificate; the card callback delivers none. */
  private byte[] authCert;
  /** The decryption certificate; the card callback delivers none. */
  private byte[] decryptCert;
  /** Set only by the no-argument constructor. */
  private SecSignerException error;

  /**
   * Constructs a result holding the error of a canceled initialization.
   */
  public SecSignerInitResult() {
    // Only the cancel case comes through this constructor, so only it sets an error, and with it
    // no certificate.
    error = new SecSignerException(602, CertificateMessages.getMessage(94000101));
  }

  /**
   * Constructs a result of a successful initialization.
   * @param certificate the signature certificate
   * @param savedXmlConfiguration the saved XML configuration
   * @param savedTrustCenterXmlConfiguration the saved trust center XML configuration
   */
  public SecSignerInitResult(byte[] certificate, byte[] savedXmlConfiguration, byte[] savedTrustCenterXmlConfiguration) {
    // Only the signature certificate is kept, so this result gives null from getAuthCert and
    // getDecryptCert.
    this.sigCert = certificate;
  }

  /**
   * Throws the SecSigner error occured during the initialization.
   * @throws SecSignerException thrown towards the caller after a canceled initialization.
   */
  protected void throwIfError() throws SecSignerException {
    // A result built with a certificate has no error, so for it this returns normally.
    if (null != error) {
      // The same exception object is thrown again on every call.
      throw error;
    }
  }

  public byte[] getSigCert() {
    return sigCert;
  }

  public byte[] getAuthCert() {
    return authCert;
  }

  public byte[] getDecryptCert() {
    return decryptCert;
  }
}
