/*
 * Business object whose only listed attribute is description, a field not declared here and so
 * inherited; toString prints it together with extUserGroupTypeId.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BusinessObject;

public class ExtUserGroupType extends BusinessObject {
  private static final long serialVersionUID = 20240716001L;

  private Long extUserGroupTypeId;

  @Override
  public String[] defAttributes() {
    return new String[]{"description"};
  }

  @Override
  public String toString() {
    return "ExtUserGroupType [description=" + description + ", extUserGroupTypeId=" + extUserGroupTypeId + "]";
  }

}
