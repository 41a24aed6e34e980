/*
 * Response with no payload of its own, built empty or with an error code and text.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class DoneResponse extends SecPKIResponse {
  private static final long serialVersionUID = 20200312001l;
  
  public DoneResponse(){
  }
  
  public DoneResponse(int errCode, String errText) {
    super(errCode, errText);
  }
}
