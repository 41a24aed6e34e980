package welroren.secsignersigg;

/**
 * Response for the sign operation; it carries the signed records only.
 */
public class SoapSignResponse extends SignatureResponseBase {
   public SoapSignResponse(SignatureRecord[] records) {
      super(records);
   }
}
