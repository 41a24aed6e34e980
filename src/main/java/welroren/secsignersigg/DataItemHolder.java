/*
 * Serializable holder that pairs one workflow DataItem with a Boolean flag; both fields start as
 * null and are only set and read through the accessors.
 */
package welroren.secsignersigg;

import java.io.Serializable;

import welroren.workflow.bo.DataItem;

public class DataItemHolder implements Serializable {
  private static final long serialVersionUID = 100007L;
  private DataItem dataItem;
  private Boolean flag;

  public Boolean getFlag() {
    return flag;
  }

  public void setFlag(Boolean flag) {
    this.flag = flag;
  }

  public void setDataItem(DataItem item) {
    this.dataItem = item;
  }

  public DataItem getDataItem() {
    return dataItem;
  }
}
