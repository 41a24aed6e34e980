package welroren.secsignersigg;

/**
 * Adds the verification status next to the records.
 */
public class SoapVerifyResponse extends SignatureResponseBase {
   private int status;

   public SoapVerifyResponse(int status, SignatureRecord[] records) {
      super(records);
      this.status = status;
   }
}
