package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.OrgPersonData;

/**
 * Request to adapt the organisation person data fields.
 */
public class AdaptOrgPersonDataRequest
extends
  SecPKIRequest
{

  private static final long serialVersionUID = 100005L;

  private OrgPersonData[] orgPersonDataFields;

  /**
   * Creates a new request for adapting organisation person data fields.
   */
  public AdaptOrgPersonDataRequest(
  ) {}

  /**
   * Sets the person data field to adapt.
   * @param personDataFields The person data field to adapt.
   */
  public void setOrgPersonDataFields(OrgPersonData[] personDataFields) {
    this.orgPersonDataFields = personDataFields;
  }

  /**
   * Returns the person data field to adapt.
   */
  public OrgPersonData[] getOrgPersonDataFields() {
    return this.orgPersonDataFields;
  }

  @Override
  public String getRequestName (
  ) {
    // This name has to stay in line with the server's organisation person data handler.
    return "welroren.secappserver.pki.PKIUserSecAppServer.adaptOrgPersonalDataFields";
  }

  @Override
  public SecPKIResponse getErrorResponse (
    final int commState,
    final String errorCode
  ) {
    // This request reports errors through a SuccessResponse that carries the error state and code.
    return new SuccessResponse (commState, errorCode);
  }
}
