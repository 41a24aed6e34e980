/*
 * Request with no fields of its own, identified by the fixed name from getRequestName.
 * getErrorResponse builds a HashTreeResponse2 with the given error code and text.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class UpdateUserRequest extends SecPKIRequest {
  private static final long serialVersionUID = 20151102001l;
  
  @Override
  public String getRequestName() {
    return "welroren.secappserver.pki.PKIUserSecAppServer.updateUser";
  }
  @Override
  public SecPKIResponse getErrorResponse(int errCode, String errText) {
    return new HashTreeResponse2(errCode, errText);
  }
 }
