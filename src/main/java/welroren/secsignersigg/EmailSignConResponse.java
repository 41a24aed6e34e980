/*
 * Extends EmailConfigResponse with an array of EmailSignCon entries. The two-argument constructor
 * passes the error code and text up through EmailConfigResponse, and the array is kept by
 * reference.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.EmailSignCon;

public class EmailSignConResponse extends EmailConfigResponse {
  private static final long serialVersionUID = 100006l;
  
  private EmailSignCon[] signConfigs;

  public EmailSignConResponse() {
  }
  
  public EmailSignConResponse(int errCode, String errText) {
    super(errCode, errText);
  }
  
  public EmailSignCon[] getSignConfigs() {
    return signConfigs;
  }

  public void setSignConfigs(EmailSignCon[] signConfigs) {
    this.signConfigs = signConfigs;
  }
}
