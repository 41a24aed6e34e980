/*
 * Business object for a sort type whose only listed attribute is Name.
 */
package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SortType extends BusinessObject
{
   private static final long serialVersionUID = 100001L;

 //####################################################################################################

   private static final String[] attributeNames = {"Name"};

 //####################################################################################################

   @Override
   public void validate() throws LengthLimitException
   {
      // A null name throws REQUIRED and a name over 255 chars throws TOO_LONG; an empty name
      // passes both checks.
      String name = getName();
      if(name == null)
         throw new LengthLimitException(this, "Name", BoErrorType.REQUIRED);
      if(name.length() > 255)
         throw new LengthLimitException(this, "Name", BoErrorType.TOO_LONG);
   }

   @Override
   public String[] defAttributes(){ return attributeNames; }

}// end of SortType
