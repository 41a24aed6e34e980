/*
 * Wraps a single byte array as a business object whose only rule is that the array is present.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SigExtData extends BusinessObject {
  private static final long serialVersionUID = 100006L;

  private byte[] extData;
  
  private static final String[] attributeNames = {"ExtData"};

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }
  
  // validate attributes
  @Override
  public void validate() throws LengthLimitException {
    // Only null fails; an empty array of length zero passes.
    if (getExtData() == null) {
      throw new LengthLimitException(this, "ExtData", BoErrorType.REQUIRED);
    }
  }

  public byte[] getExtData() {
    return extData;
  }

  /**
   * Stores the reference given, not a copy.
   */
  public void setExtData(byte[] extData) {
    this.extData = extData;
  }
}
