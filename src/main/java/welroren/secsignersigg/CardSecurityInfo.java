package welroren.secsignersigg;

import java.text.ParseException;

/**
 * EF.CardSecurity
 * 
 * Parsed contents of EF.CardSecurity. Besides the PACE domain parameters,
 * the chip authentication public key is required.
 */
public class CardSecurityInfo extends CardInfoBase
{

  /**
   * Passing true makes the base constructor also require the chip authentication public key.
   */
  public CardSecurityInfo(byte[] cardSecurity) throws ParseException
  {
    super(true, cardSecurity);
  }

}
