/*
 * Wraps a Gematik card with a signature budget per PIN entry. currentValue counts used signatures
 * against maxValue. setSecret and changePinInteractive reset the count to zero, and logout sets it
 * to the maximum. signData counts and limits only requests with shorten set, and it always
 * forwards shorten as false. getMaxPinAttempts reports the remaining budget.
 */
package welroren.secsignersigg;

public class LimitedUseCard extends GematikCard implements SecureReader{

  /**
   * currentValue starts equal to the limit, so shortened signing is refused until setSecret or
   * changePinInteractive resets it.
   */
  protected LimitedUseCard(SmartCardConnection conn, int limit) throws CardStatusException, SecSignerException {
    super(conn);
    maxValue = limit;
    currentValue = limit;
  }

  private int currentValue;
  
  private final int maxValue;
  
  @Override
  public String getProductName() {
    return super.getProductName() + " multi";
  }

  @Override
  public void setSecret(byte[] pin) throws CardStatusException, SecSignerException {
    currentValue = 0;
    super.setSecret(pin);
  }
  
  @Override
  public void changePinInteractive(SecretDialog question) throws CardStatusException, SecSignerException {
    currentValue = 0;
    super.changePinInteractive(question);
  }

  @Override
  public void logout() throws CardStatusException, SecSignerException {
    currentValue = maxValue;
    super.logout();
  }
  
  @Override
  protected byte[] signData(byte[] hash, byte[] timestamp, int randomLength, boolean pss, boolean shorten) throws CardStatusException, SecSignerException {
    // With limit 3, after setSecret three shortened calls raise currentValue to 3; the fourth
    // throws, and getMaxPinAttempts returns 0.
    if(shorten) {
      if(currentValue >= maxValue)
        throw new SecSignerException(CertificateMessages.formatMessage(12000014, maxValue + ""));
      currentValue++;
    }
    return super.signData(hash, timestamp, randomLength, pss, false);
  }

  @Override
  public int getMaxPinAttempts() {
    return maxValue - currentValue;
  }
}
