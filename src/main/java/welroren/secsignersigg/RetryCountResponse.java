/*
 * Response with one int retry count; as a primitive it reads 0 until assigned, and getRetryCount
 * simply returns it.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class RetryCountResponse extends SecPKIResponse {
  private static final long serialVersionUID = 100005l;

  private int retryCount;
  
  public RetryCountResponse(){
  }
  
  public RetryCountResponse(int errCode, String errText) {
    super(errCode, errText);
  }
  
  public int getRetryCount(){
    return retryCount;
  }
}
