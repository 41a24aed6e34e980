package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.CardReader;

/**
 * Request to add a new card reader.
 */
public class AddCardReaderRequest
extends
  SecPKIRequest
{

  private static final long serialVersionUID = 100005L;

  /**
   * The card reader to add.
   */
  private CardReader cardReader;

  /**
   * Creates a new card reader add request.
   */
  public AddCardReaderRequest (
  ) {
  }

  /**
   * Sets the card reader to add.
   * @param cardReader The card reader to add.
   */
  public void setCardReader (
    final CardReader cardReader
  ) {
    this.cardReader = cardReader;
  }
  @Override
  public String getRequestName (
  ) {
    // The name is joined from two literals; the result must match the control server's method
    // name.
    return "welroren.secappserver.pki.ControlSecAppServer."
      + "reqAddCardReader";
  }

  @Override
  public SecPKIResponse getErrorResponse (
    final int commState,
    final String errorCode
  ) {
    // Errors for this request come back as a CountResponse2.
    return new CountResponse2 (commState, errorCode);
  }

  public CardReader getCardReader() {
    return cardReader;
  }
}
