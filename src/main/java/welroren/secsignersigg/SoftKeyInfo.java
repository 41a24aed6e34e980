package welroren.secsignersigg;

/**
 * A software key as read by {@link SoftKeyFiles#readSoftKey}: the signer name, the encrypted key
 * bytes and the certificate bytes.
 */
public class SoftKeyInfo
{
  private final String signerName;
  private final byte[] encryptedKey;
  private final byte[] certificate;

  /**
   * The arrays are kept as passed, and the getters return those same arrays, so a caller's changes
   * show here too.
   */
  public SoftKeyInfo(String signerName, byte[] encryptedKey, byte[] certificate)
  {
    this.signerName = signerName;
    this.encryptedKey = encryptedKey;
    this.certificate = certificate;
  }

  public String getSignerName()
  {
    return signerName;
  }

  public byte[] getEncryptedKey()
  {
    return encryptedKey;
  }

  public byte[] getCertificate()
  {
    return certificate;
  }
}
