package welroren.secsignersigg;

/**
 * Response for the sign operation; it carries the signed records only.
 */
public class SignResponse extends SignatureResponseBase {
   public SignResponse(SignatureRecord[] records) {
      super(records);
   }
}
