/*
 * Response with no payload of its own, built empty or with an error code and text.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class SuccessResponse extends SecPKIResponse {
  private static final long serialVersionUID = 100005l;
  
  public SuccessResponse(){
  }
  
  public SuccessResponse(int errCode, String errText){
    super(errCode, errText);
  }
}
