/*
 * Data access for BlkSgnPStepSigner records; it adds nothing to BaseDao except new empty instances
 * from createBo.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.BlkSgnPStepSigner;

public class BlkSgnPStepSignerDao extends BaseDao<BlkSgnPStepSigner>
{

   public BlkSgnPStepSignerDao(RequestContext sec, DaoConfig thread)
   {
      super(sec, thread);
   }

   @Override
   protected BlkSgnPStepSigner createBo()
   {
      return new BlkSgnPStepSigner();
   }
}
