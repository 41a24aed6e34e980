/*
 * Gives plain BaseDao data access to WfPfAnOptWorkfl rows, adding only the factory for blank
 * objects.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WfPfAnOptWorkfl;

/**
 * WfPfAnOptWorkfl business logic
 */
public class WfPfAnOptWorkflDao
        extends BaseDao< WfPfAnOptWorkfl >
{
   /**
    * Constructor
    */
   public WfPfAnOptWorkflDao( RequestContext context, DaoConfig session )
   {
      super( context, session );
   }

   // creation
   @Override
   protected WfPfAnOptWorkfl createBo()
   { return new WfPfAnOptWorkfl(); }
}
