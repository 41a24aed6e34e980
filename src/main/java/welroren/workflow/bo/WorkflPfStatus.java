/*
 * Status business object with a single description attribute that reports itself as not
 * single-keyed; everything else comes from BusinessObject.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BusinessObject;

public class WorkflPfStatus extends BusinessObject {
  private static final long serialVersionUID = 20200821001L;
  private static final String[] attributeNames = new String[] {"description"};

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  @Override
  public boolean isSingleKey() {
    return false;
  }
}
