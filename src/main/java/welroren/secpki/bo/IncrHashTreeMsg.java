/*
 * Audited message stored as raw bytes, with the creation date supplied by its audited base.
 * validate() accepts any non-null message, including an empty array.
 */
package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class IncrHashTreeMsg extends AuditedBusinessObject {
  
  private byte[] message;

  private final static String[] attributeNames = { "DateCreated", "Message" };

  @Override
  public String[] defAttributes() {
      return attributeNames;
  }

  @Override
  public void validate() throws LengthLimitException {
    if (this.getMessage() == null) { throw new LengthLimitException(this, "Message", BoErrorType.REQUIRED);}
  }

  public byte[] getMessage() {
    return message;
  }



  public void setMessage(byte[] message) {
    this.message = message;
  }
}
