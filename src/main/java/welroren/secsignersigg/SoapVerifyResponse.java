/*
 * The SOAP result for a verify call, passing the overall status and the records to VerifyResult.
 */
package welroren.secsignersigg;

import welroren.secsigner.soap.VerifyResult;

public class SoapVerifyResponse extends VerifyResult {
   public SoapVerifyResponse(int status, SignatureRecord[] records) {
      super(status, records);
   }
}
