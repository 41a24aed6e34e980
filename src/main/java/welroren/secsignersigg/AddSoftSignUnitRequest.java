package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.SoftSignUnit;

/**
 * Adds a new software signature unit.
 */
public class AddSoftSignUnitRequest
extends
  SecPKIRequest
{

  private static final long serialVersionUID = 20211019001L;

  /**
   * The software signature unit to add.
   */
  private SoftSignUnit softSignUnit;

  /**
   * Creates a new signature unit add request.
   */
  public AddSoftSignUnitRequest (
  ) {
  }

  /**
   * Sets the software signature unit to add.
   * @param softSignUnit The software signature unit to add.
   */
  public void setSoftSignUnit (
    final SoftSignUnit softSignUnit
  ) {
    this.softSignUnit = softSignUnit;
  }
  @Override
  public String getRequestName (
  ) {
    return "welroren.secappserver.pki.ControlSecAppServer."
      + "reqAddSoftSignUnit";
  }

  @Override
  public SecPKIResponse getErrorResponse (
    final int commState,
    final String errorCode
  ) {
    // Errors for this request come back as a SequenceResponse.
    return new SequenceResponse (commState, errorCode);
  }

  public SoftSignUnit getSoftSignUnit() {
    return softSignUnit;
  }
}
