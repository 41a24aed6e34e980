package welroren.bo;

import welroren.secsignersigg.BusinessObject;

  public class SigAnnotType extends BusinessObject
{
  
  /**
   * The basic ids are a subset of the full list below.
   */
  public static final int basicTypeIds[] =  {
    1, 2, 3, 4, 5, 6,
  };
  
  /**
   * The full list adds a second block of ids from 1001 upward.
   */
  public static final int allTypeIds[] =  {
    1, 2, 3, 4, 5, 6,
    
    1001, 1002, 1003, 1004, 1005, 1006
  };

  private static final long serialVersionUID = 20220504001L;

  private static final String attributeNames[] = {
    "description",         //  0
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
  public boolean isSingleKey() {
    return false;
  }
  
}
