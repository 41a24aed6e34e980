/*
 * Response with no members beyond SecPKIResponse and only the implicit no-argument constructor.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class ReceiptResponse extends SecPKIResponse {
  private static final long serialVersionUID = 20180430001L;
  
}
