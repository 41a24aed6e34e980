package welroren.secsignersigg;

import java.text.ParseException;

/**
 * EF.CardAccess
 * 
 * Parsed contents of EF.CardAccess. The PACE domain parameters are required.
 */
public class CardAccessInfo extends CardInfoBase
{

  /**
   * Constructor for card access info.
   *
   * @param cardAccess
   *          contents of EF.CardAccess
   * @throws ParseException
   *           failed.
   */
  public CardAccessInfo(byte[] cardAccess) throws ParseException
  {
    // The base constructor already throws when the PACE parameters are missing, so this second
    // check only guards that rule here.
    super(false, cardAccess);
    if (null == getPaceParams())
      throw new ParseException("PACEDomainParameterInfo missing in EF.CardAccess", 0);

  }

  /**
   * Gets the parameters for PACE.
   * 
   * @return PACE domain parameters
   */
  @Override
  public EcCurve getPaceParams()
  {
    // Overrides only to make the accessor public; the value is never null after construction.
    return super.getPaceParams();
  }

  /**
   * Gets the parameters for PACE key generation.
   * 
   * @return PACE key generation parameters.
   */
  @Override
  public EcCurve getPaceKeyParams()
  {
    // May be null when only an ignored PACEInfo parameter id was given alongside domain
    // parameters.
    return super.getPaceKeyParams();
  }
}
