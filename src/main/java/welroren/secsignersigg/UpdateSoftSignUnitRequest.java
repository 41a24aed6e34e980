/*
 * Request carrying one SoftSignUnit and identified by the fixed name that getRequestName returns.
 * getErrorResponse builds a TimestampResponse3 holding the given error code and text.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.SoftSignUnit;

public class UpdateSoftSignUnitRequest extends SecPKIRequest {
  private static final long serialVersionUID = 20211019001l;

  /**
   * Null until setSoftSignUnit is called, and stored by reference rather than copied.
   */
  private SoftSignUnit softSignUnit;
  
  public void setSoftSignUnit(SoftSignUnit softSignUnit) {
    this.softSignUnit = softSignUnit;
  }
  public String getRequestName() {
    return "welroren.secappserver.pki.ControlSecAppServer.reqUpdateSoftSignUnit";
  }
  public SecPKIResponse getErrorResponse(int errCode, String errText) {
    return new TimestampResponse3(errCode, errText);
  }

  public SoftSignUnit getSoftSignUnit() {
    return softSignUnit;
  }
}
