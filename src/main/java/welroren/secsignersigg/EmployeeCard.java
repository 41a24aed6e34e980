package welroren.secsignersigg;

/**
 * Implementation of the interface CardChannel for an employee card.
 */
public class EmployeeCard
	extends AbstractSigGPinCard
    implements ResponseSource
{
  /**
   * Constructor
   * @throws CardStatusException
   * @throws SecSignerException
   */
  public EmployeeCard(SmartCardConnection connection, boolean cardOs5) throws CardStatusException, SecSignerException {
    super(connection, false, cardOs5);
  }

  @Override
  public void selectSigGApplication(){
    // do nothing
  }

  @Override
  protected boolean isEmployeeCard() {
    return true;
  }

  @Override
  protected byte[] signWithKey(byte[] pkcs1hash, byte[] byteHash, boolean signDigest, FilePath fp, int kid, boolean useDecrypt)
      throws CardStatusException, SecSignerException
  {
    // The given kid and the precomputed PKCS#1 hash are ignored; the raw hash is padded again in
    // signWithDecrypt and signed with the default key, or 0 when none is set.
    writeSignKey();
    return signWithDecrypt(byteHash, fp, signKeyId == null ? 0 : signKeyId);
  }

  @Override
  protected boolean isSigningKey(AsnOctetStringWithTag pin, String alias,
			boolean desiredAuthPinType)
  {
    // Matching the desired PIN type is delegated entirely to the alias prefix check in
    // isAuthPinType.
    return isAuthKey(pin, alias, desiredAuthPinType);
  }


  @Override
  protected boolean isAuthKey(AsnOctetStringWithTag pin, String alias, boolean isPinEncryptKey) {
    // The PIN type is inferred only from the alias prefix ("Auth" or "Encr"); a null alias never
    // matches.
    if ( null != alias ) {
      return alias.startsWith("Auth");
    }
    return false;
  }

  @Override
  protected boolean isDecryptKey(AsnOctetStringWithTag pin, String alias, boolean isPinEncryptKey) {
    if ( null != alias ) {
      return alias.startsWith("Encr");
    }
    return false;
  }

  /**
   * Return the constant PIN name.
   * @return PIN.
   */
  @Override
  public String getPinName() {
    return "PIN";
  }

  /**
   * Throws a SecSignerException, because the card has not
   * a transport PIN.
   * @param newSigPin The new PIN.
   * @param newSigPuk The new PUK.
   * @throws SecSignerException
   */
  @Override
  public void finishUpdate(byte[] newSigPin, byte[] newSigPuk)
      throws SecSignerException {
      throw new SecSignerException(603, "There is no transport PIN for the card PIN.");
  }

  @Override
  public void stop()
      throws SecSignerException {
    throw new SecSignerException(603, "There is no transport PIN for the card PIN.");
  }

  @Override
  public boolean isLocked() {
    // Overrides the CardOS 5 flag from the base class, so employee cards never report as locked.
    return false;
  }

  /**
   * Return the product name, depending on the card OS version.
   * @return the product name.
   */
  @Override
  public String getProductName() {
    return isCardOs5() ? "Contoso Mitarbeiterkarte V5.3" : "Contoso Mitarbeiterkarte V4.2C";
  }

}
