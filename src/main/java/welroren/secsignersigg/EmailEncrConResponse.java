/*
 * Extends EmailConfigResponse with an array of EmailEncrCon entries. The two-argument constructor
 * passes the error code and text up through EmailConfigResponse, and the array is kept by
 * reference.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.EmailEncrCon;

public class EmailEncrConResponse extends EmailConfigResponse {
  private static final long serialVersionUID = 100006l;
  
  private EmailEncrCon[] encrConfigs; 


  public EmailEncrConResponse() {
  }
  
  public EmailEncrConResponse(int errCode, String errText) {
    super(errCode, errText);
  }
  
  public EmailEncrCon[] getEncrConfigs() {
    return encrConfigs;
  }

  public void setEncrConfigs(EmailEncrCon[] encrConfigs) {
    this.encrConfigs = encrConfigs;
  }
}
