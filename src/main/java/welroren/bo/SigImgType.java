/*
 * Holds a type description as its single attribute and reports itself as not single-keyed. It adds
 * no validate rules, so the description may be null or of any length.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;

public class SigImgType extends BusinessObject {
  private static final long serialVersionUID = 20220908001L;

  private static final String[] attributeNames = {"sigImgTypeDesc"};

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  @Override
  public boolean isSingleKey() {
    return false;
  }

  private String sigImgTypeDesc;

  public String getSigImgTypeDesc() {
    return sigImgTypeDesc;
  }

  public void setSigImgTypeDesc(String sigImgTypeDesc) {
    this.sigImgTypeDesc = sigImgTypeDesc;
  }
}
