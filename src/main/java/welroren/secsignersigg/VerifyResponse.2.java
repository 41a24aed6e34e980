package welroren.secsignersigg;

/**
 * Adds the verification status next to the records.
 */
public class VerifyResponse extends SignatureResponseBase {
   private int status;

   public VerifyResponse(int status, SignatureRecord[] records) {
      super(records);
      this.status = status;
   }
}
