/*
 * Request carrying one SecPKIAdmin object, identified by the fixed name from getRequestName.
 * getErrorResponse wraps a given error code and text in a HashRequestResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.SecPKIAdmin;

public class WriteSecPKIAdminRequest extends SecPKIRequest {
  private static final long serialVersionUID = 100008l;

  /**
   * Null until setSecPKIAdmin is called; the object is held by reference.
   */
  private SecPKIAdmin secPKIAdmin;
  
  public void setSecPKIAdmin(SecPKIAdmin secPKIAdmin) {
    this.secPKIAdmin = secPKIAdmin;
  }
  
  public String getRequestName() {
    return "welroren.secappserver.pki.PKIUserSecAppServer.reqWriteSecPKIAdmin";
  }
  public SecPKIResponse getErrorResponse(int errCode, String errText) {
    return new HashRequestResponse(errCode, errText);
  }
  
  public SecPKIAdmin getSecPKIAdmin() {
    return secPKIAdmin;
  }
}
