/*
 * Shaped like SignDataType, with description listed only as a name and fixed base-constructor
 * arguments, but it also reports itself as not single-keyed.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;

public class SignatureType extends BusinessObject {
  private static final long serialVersionUID = 20211024001L;

  private static final String[] attributeNames = {"description"};

  @Override
  public boolean isSingleKey() {
    return false;
  }

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  public SignatureType() {
    super(0, 0, 50);
  }
}
