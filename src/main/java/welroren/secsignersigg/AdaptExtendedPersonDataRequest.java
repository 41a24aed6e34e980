package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.ExtPersonData;

/**
* Request to adapt the extended personal data fields.
*/
public class AdaptExtendedPersonDataRequest
extends
  SecPKIRequest
{

  /**
   * The serialization id is shared with other request classes; it only has to stay stable for this
   * class.
   */
  private static final long serialVersionUID = 100005L;

  /**
   * The personal data field to adapt.
   */
  private ExtPersonData[] personDataFields;

  /**
   * The mode of the request.
   */
  private Integer mode;

  /**
   * Creates a new request for adapting extended personal data fields.
   */
  public AdaptExtendedPersonDataRequest(
  ) {}

  /**
   * Sets the personal data field to adapt.
   * @param personDataFields The personal data field to adapt.
   */
  public void setPersonDataFields (
    final ExtPersonData[] personDataFields
  ) {
    this.personDataFields = personDataFields;
  }

  /**
   * Sets the mode of the request.
   * @param mode Mode of the request
   */
  public void setMode(Integer mode) {
    this.mode = mode;
  }

  @Override
  public String getRequestName (
  ) {
    // The request name has to match the server method name exactly for the request to be routed.
    return "welroren.secappserver.pki.PKIUserSecAppServer.adaptExtendedPersonalDataFields";
  }

  @Override
  public SecPKIResponse getErrorResponse (
    final int commState,
    final String errorCode
  ) {
    // Errors are returned as an AckResponse2 carrying the communication state and error code.
    return new AckResponse2 (commState, errorCode);
  }

  /**
   * Returns the personal data fields to adapt.
   */
  public ExtPersonData[] getPersonDataFields (
  ) {
    return this.personDataFields;
  }

  /**
   * Returns the mode of the request, which carries the person ID.
   */
  public Integer getMode() {
    return this.mode;
  }
}
