package welroren.secsignersigg;

/**
 * Access rights held in a single byte. Bits 0 and 1 are set by default.
 */
public class AccessRights extends BitFlags
{

  public AccessRights(CertificateRequestBuilder owner)
  {
    // One byte holds bits 0 to 7; both default bits are set, giving the value 0x03.
    super(owner, new byte[1]);
    setBit0(true);
    setBit1(true);
  }

  /**
   * Sets bit 0.
   * 
   * @param value
   *          default to true
   */
  public void setBit0(boolean value)
  {
    setBit(0, value);
  }

  /**
   * Sets bit 1.
   * 
   * @param value
   *          default to true
   */
  public void setBit1(boolean value)
  {
    setBit(1, value);
  }

}
