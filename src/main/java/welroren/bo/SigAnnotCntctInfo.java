/*
 * A non-persistent business object whose key is the single integer sigAnnotCntctInfo; its
 * attribute list also names description, which has no field in this class.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;

  public class SigAnnotCntctInfo extends BusinessObject
{
  
  private static final long serialVersionUID = 20230821001L;

  
  private static final String attributeNames[] = {
    "sigAnnotCntctInfo",         //  0
    "description",      //  1
  };
  
  /**
   * Returns the names of BO attributes
   * 
   * @return a String array containing BO attribute names
   */
  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

	@Override
	public boolean isPersistent() {
		return false;
	}

	@Override
	public boolean isSingleKey() {
		return false;
	}
	
	@Override
	public String getIdName() {
		return "sigAnnotCntctInfo";
	}
 

	/**
	 * Declared after the methods; it is both the key named in getIdName and attribute 0.
	 */
	private Integer sigAnnotCntctInfo;

	public Integer getSigAnnotCntctInfo() {
		return sigAnnotCntctInfo;
	}

	public void setSigAnnotCntctInfo(Integer sigAnnotCntctInfo) {
		this.sigAnnotCntctInfo = sigAnnotCntctInfo;
	}
}
