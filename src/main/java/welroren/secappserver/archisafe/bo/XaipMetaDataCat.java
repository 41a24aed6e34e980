/*
 * Business object for a metadata category, known only by its Name. validate requires the name and
 * caps it at 100 chars, a tighter limit than the 255 used by the sort types.
 */
package welroren.secappserver.archisafe.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class XaipMetaDataCat extends BusinessObject
{
   private static final long serialVersionUID = 100002L;

    //####################################################################################################

   private static final String[] attributeNames = {"Name"};

    //####################################################################################################

   @Override
   public String[] defAttributes(){ return attributeNames; }

    //####################################################################################################

   @Override
   public void validate() throws LengthLimitException
   {
      // A null name fails as REQUIRED before the length check, so length() is never called on
      // null.
      String name = getName();
      if(name == null)
         throw new LengthLimitException(this, "Name", BoErrorType.REQUIRED);
      if(name.length() > 100)
         throw new LengthLimitException(this, "Name", BoErrorType.TOO_LONG);
   }

}// end XaipMetaDataCat
