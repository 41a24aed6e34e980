/*
 * Response holding a single Date timestamp. setTimestamp stores it by reference, and the field is
 * null until then.
 */
package welroren.secsignersigg;

import java.util.Date;

import welroren.secpki.api.SecPKIResponse;

public class TimestampResponse extends SecPKIResponse {
  private static final long serialVersionUID = 100006l;
  
  private Date timestamp;
    
  public TimestampResponse(){
  }
  
  public TimestampResponse(int errCode, String errText) {
    super(errCode, errText);
  }

  public void setTimestamp(Date timestamp) {
    this.timestamp = timestamp;
  }
}
