/*
 * Response with no payload of its own, built either empty or with an error code and text.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class NotificationResponse extends SecPKIResponse {
  private static final long serialVersionUID = 100004l;
  
  public NotificationResponse() {
  }
  
  public NotificationResponse(int errCode, String errText) {
    super(errCode, errText);
  }
}
