/*
 * Response with one boxed Integer. Its accessors are named getCaCheckConf and setCaCheckConf, but
 * they read and write the statusCode field.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class StatusCodeResponse extends SecPKIResponse {
  private static final long serialVersionUID = 100007l;
  
  private Integer statusCode;
  
  public StatusCodeResponse() {
  }
  
  public StatusCodeResponse(int errCode, String errText) {
    super(errCode, errText);
  }
  
  /**
   * Returns null until setCaCheckConf has been called.
   */
  public Integer getCaCheckConf() {
    return statusCode;
  }

  public void setCaCheckConf(Integer caCheckConf) {
    this.statusCode = caCheckConf;
  }
}
