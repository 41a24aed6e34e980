/*
 * Holds one document's bytes and the id of the XaipCont it belongs to. validate requires both
 * values and checks nothing else, so an empty document array passes.
 */
package welroren.secappserver.archisafe.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**Representation of an archisafe data object
 * 
 * Foreign objects
 * {@link welroren.secappserver.archisafe.bo.XaipCont}
 */
public class XaipDataObj extends BusinessObject
{
   private static final long serialVersionUID = 100001L;

    //####################################################################################################

   private Long    xaipContId;
   /**
    * getDocument hands out this array directly, so changes made through the returned reference
    * change the object.
    */
   private byte[]  document;

    //####################################################################################################

   private static final String[] attributeNames = { "XaipContId", "Document"};

   @Override
   public String[] defAttributes(){ return attributeNames; }

    //####################################################################################################

   @Override
   public void validate() throws LengthLimitException
   {
       // The container id is checked first, so an object missing both values reports XaipContId.
       if(getXaipContId() == null)
           throw new LengthLimitException(this, "XaipContId", BoErrorType.REQUIRED);

      if(getDocument() == null)
           throw new LengthLimitException(this, "Document", BoErrorType.REQUIRED);    }

    //####################################################################################################

   public Long getXaipContId()
   {
      return xaipContId;
   }

    //####################################################################################################

   public byte[] getDocument()
   {
      return document;
   }

}// end XaipDataObj
