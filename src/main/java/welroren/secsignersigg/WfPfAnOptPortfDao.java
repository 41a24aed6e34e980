/*
 * Gives plain BaseDao data access to WfPfAnOptPortf rows, adding only the factory for blank
 * objects.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WfPfAnOptPortf;

/**
 * WfPfAnOptPortf business logic
 */
public class WfPfAnOptPortfDao
        extends BaseDao< WfPfAnOptPortf >
{
   /**
    * Constructor
    */
   public WfPfAnOptPortfDao( RequestContext context, DaoConfig session )
   {
      super( context, session );
   }

   // creation
   @Override
   protected WfPfAnOptPortf createBo()
   { return new WfPfAnOptPortf(); }
}
