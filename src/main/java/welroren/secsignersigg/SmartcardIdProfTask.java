/*
 * Binds the generic BaseDao to SmartcardIdProf by passing on the constructor arguments and
 * supplying new business objects.
 */
package welroren.secsignersigg;

import welroren.ca.certmanage.bo.SmartcardIdProf;

public class SmartcardIdProfTask extends BaseDao<SmartcardIdProf>
{
   
   public SmartcardIdProfTask(RequestContext context, DaoConfig session) 
   {
      super(context, session);
   }

   /**
    * Each call returns a new, empty instance.
    */
   @Override
   protected SmartcardIdProf createBo() 
   {
      return new SmartcardIdProf();
   }
}
