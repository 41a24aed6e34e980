/*
 * Base response with no fields beyond SecPKIResponse; EmailEncrConResponse and
 * EmailSignConResponse extend it.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class EmailConfigResponse extends SecPKIResponse {
  private static final long serialVersionUID = 100008l;

  public EmailConfigResponse() {
  }
  public EmailConfigResponse(int errCode, String errText) {
    super(errCode, errText);
  }
}
