/*
 * An abstract base that keeps the SignatureRecord array its subclasses pass to the constructor.
 */
package welroren.secsignersigg;

public abstract class SignatureResponseBase {
   private SignatureRecord[] records;

   protected SignatureResponseBase(SignatureRecord[] records) {
      this.records = records;
   }
}
