/*
 * Holds one XAIP container: its Aoid, its version id, the container bytes and the owning orgId.
 * Only getters are defined here. validate requires all four values and limits Aoid and the version
 * id to 100 chars each, while the container bytes have no size limit.
 */
package welroren.secappserver.archisafe.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/** XAIP (XML Advanced Information Package) container.
 * 
 * Foreign objects
 * none
 */
public class XaipCont extends BusinessObject
{
   private String aoid;
   private String versionId;

   /**
    * Raw container bytes; getXaipContainer returns this array itself, not a copy.
    */
   private byte[] xaipContainer;

   private Long    orgId;

    //####################################################################################################

   private static final String[] attributeNames = 
      {
         "Aoid"
        ,"versionId"
        ,"nextVersContId"
        ,"Xaipcontainer"
        ,"orgId"
        ,"dateCreated"
        ,"preserveUntil"
      };
    
   @Override
   public String[] defAttributes(){ return attributeNames; }

    //####################################################################################################

   @Override
   public void validate() throws LengthLimitException
   {
      // The locals shadow the fields and hold the same values; a 101-char aoid fails as TOO_LONG,
      // while exactly 100 chars passes.
      String aoid = getAoid();

      if(aoid == null)
         throw new LengthLimitException(this, "Aoid", BoErrorType.REQUIRED);
      if(aoid.length() > 100)
         throw new LengthLimitException(this, "Aoid", BoErrorType.TOO_LONG); 

      String versionId = getVersionId();

      // The error names VersionId with a capital V, unlike the versionId entry in attributeNames.
      if(versionId == null)
         throw new LengthLimitException(this, "VersionId", BoErrorType.REQUIRED);
      if(versionId.length() > 100)
         throw new LengthLimitException(this, "VersionId", BoErrorType.TOO_LONG); 

      byte[] xaipContainer = getXaipContainer();
      if(null == xaipContainer)
         throw new LengthLimitException(this, "Xaipcontainer", BoErrorType.REQUIRED);

      if(getOrgId() == null)
         throw new LengthLimitException(this, "orgId", BoErrorType.REQUIRED);
   }

    //####################################################################################################

   public String getAoid()
   {
      return aoid;
   }

    //####################################################################################################

   public String getVersionId()
   {
      return versionId;
   }

    //####################################################################################################


   public byte[] getXaipContainer()
   {
      return xaipContainer;
   }

    //####################################################################################################

   public Long getOrgId()
   {
      return orgId;
   }

}// end XaipCont
