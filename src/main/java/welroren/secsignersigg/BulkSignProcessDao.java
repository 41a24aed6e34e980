/*
 * Data access for BulkSignProcess records; it adds nothing to BaseDao except new empty instances
 * from createBo.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.BulkSignProcess;

public class BulkSignProcessDao extends BaseDao<BulkSignProcess>
{
   public BulkSignProcessDao(RequestContext sec, DaoConfig thread)
   {
      super(sec, thread);
   }
   
   @Override
   protected BulkSignProcess createBo()
   {
      return new BulkSignProcess();
   }
}
