package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.PersonDataType;

/**
 * Request to adapt the personal data types.
 */
public class AdaptPersonDataTypesRequest
extends
  SecPKIRequest
{

  private static final long serialVersionUID = 100005L;

  /**
   * The person data fields to adapt.
   */
  private PersonDataType[] personDataTypes;
  
  /**
   * Creates a new request for adapting personal data types.
   */
  public AdaptPersonDataTypesRequest (
  ) {}
  
  /**
   * Sets the person data fields to adapt.
   * @param personDataTypes The person data fields to adapt.
   */
  public void setPersonDataTypes (
    final PersonDataType[] personDataTypes
  ) {
    this.personDataTypes = personDataTypes;
  }

  @Override
  public String getRequestName (
  ) {
    // The server routes the request by this fully qualified method name.
    return "welroren.secappserver.pki.PKIUserSecAppServer.adaptPersonalDataTypes";
  }

  @Override
  public SecPKIResponse getErrorResponse (
    final int commState,
    final String errorCode
  ) {
    // Errors are wrapped in a ConfirmationResponse.
    return new ConfirmationResponse (commState, errorCode);
  }

  /**
   * Returns the person data fields to adapt.
   */
  public PersonDataType[] getPersonDataTypes (
  ) {
    return this.personDataTypes;
  }
}
