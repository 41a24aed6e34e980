/*
 * Response with no payload of its own, built empty or with an error code and text.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class StatusResponse2 extends SecPKIResponse {
  private static final long serialVersionUID = 100005l;
  
  public StatusResponse2(){
  }
  
  public StatusResponse2(int errCode, String errText) {
    super(errCode, errText);
  }
}
