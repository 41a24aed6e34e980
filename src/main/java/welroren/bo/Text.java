/*
 * Has no attributes of its own; its string form shows only the inherited id, for example "Text
 * [_id=7]" for id 7.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;

public class Text extends BusinessObject {
  private static final long serialVersionUID = 20210729001L;

  private static final String[] attributeNames = {};

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  @Override
  public String toString() {
    return "Text [_id=" + id + "]";
  }
}
