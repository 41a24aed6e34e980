/*
 * The SOAP result for a sign call, passing the SignatureRecord array unchanged to its superclass.
 */
package welroren.secsignersigg;

import welroren.secsigner.soap.SecSignerSoapResult;

public class SoapSignResponse extends SecSignerSoapResult {
   public SoapSignResponse(SignatureRecord[] records) {
      super(records);
   }
}
