/*
 * Holds one metadata entry: optional text content in a category, attached to either a container or
 * a data object, and owned by an organization. validate enforces the length of the content, the
 * presence of the category and of orgId, and that exactly one of the two parent ids is set.
 */
package welroren.secappserver.archisafe.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/** XaipMetaData contains meta-data of various categories assigned to a XaipCont or a XaipDataObj.
 * 
 * Foreign objects
 * {@link welroren.secappserver.archisafe.bo.XaipMetaDataCat} Category of the data record.
 * {@link welroren.secappserver.archisafe.bo.XaipCont}
 * {@link welroren.secappserver.archisafe.bo.XaipDataObj}
 */
public class XaipMetaDataObj extends BusinessObject
{
   private static final long serialVersionUID = 100001L;

    //####################################################################################################

   private String content;
   /**
    * Required category id, checked even when content is null.
    */
   private Long   xaipMetaDataCatId;
   /**
    * xaipDataObjId and xaipContId exclude each other; validate rejects an entry with neither or
    * with both.
    */
   private Long   xaipDataObjId;
   private Long   xaipContId;
   private Long   orgId;

    //####################################################################################################

    private static final String[] attributeNames = 
    {
       "Content"
      ,"XaipMetaDataCatId"
      ,"xaipDataObjId"
      ,"XaipContId"
      ,"orgId"
      ,"dateCreated"
    };

    //####################################################################################################

   @Override
   public String[] defAttributes(){ return attributeNames; }

    //####################################################################################################

   @Override
   public void validate() throws LengthLimitException
   {
      // Content may be null; only non-null text longer than 1024 chars fails, e.g. 1025 chars.
      String content = getContent();
      if(content != null &&  content.length() > 1024)
         throw new LengthLimitException(this, "Content", BoErrorType.TOO_LONG);

      if(getXaipMetaDataCatId() == null)
         throw new LengthLimitException(this, "XaipMetaDataCatId", BoErrorType.REQUIRED);

      Long dataObjId = getXaipDataObjId();
      Long contrId   = getXaipContId();
      // Example: xaipContId=5 with xaipDataObjId=null passes; both null throws REQUIRED, and both
      // set, e.g. 5 and 9, throws with type TOO_LONG.
      if(dataObjId == null && contrId == null)
         throw new LengthLimitException(this, "XaipContId and XaipDataObjId are null", BoErrorType.REQUIRED);
      if(dataObjId != null && contrId != null)
         throw new LengthLimitException(this, "XaipContId and XaipDataObjId are both set", BoErrorType.TOO_LONG);

      // orgId is checked last, so a missing orgId is reported only when every earlier check has
      // passed.
      if(getOrgId() == null)
         throw new LengthLimitException(this, "orgId", BoErrorType.REQUIRED);

    }// end of validate

    //####################################################################################################

   public String getContent()
   {
      return content;
   }

    //####################################################################################################

   public Long getXaipMetaDataCatId()
   {
      return xaipMetaDataCatId;
   }

    //####################################################################################################

   public Long getXaipDataObjId()
   {
      return xaipDataObjId;
   }

    //####################################################################################################

   public Long getXaipContId()
   {
      return xaipContId;
   }

    //####################################################################################################

   public Long getOrgId()
   {
      return orgId;
   }

}// end XaipMetaDataObj
