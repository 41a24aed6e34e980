/*
 * Response exposing a List of TrustedCACerts. getTrustedCACerts returns the stored list itself, or
 * null when none has been assigned.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.TrustedCACerts;

public class TrustedCACertsResponse extends SecPKIResponse {
  private static final long serialVersionUID = 100006l;
  
  private List<TrustedCACerts> trustedCACerts;

  public TrustedCACertsResponse(){
  }
  public TrustedCACertsResponse(int errCode, String errText) {
    super(errCode, errText);
  }
  public List<TrustedCACerts> getTrustedCACerts() {
    return trustedCACerts;
  }  
}
