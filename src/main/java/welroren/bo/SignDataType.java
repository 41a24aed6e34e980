/*
 * Lists description only as an attribute name, with no field of its own; every instance passes
 * fixed arguments to the base constructor.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;

public class SignDataType extends BusinessObject {
  private static final long serialVersionUID = 100015L;

  private static final String[] attributeNames = {"description"};

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  public SignDataType() {
    super(0, 0, 50);
  }
}
