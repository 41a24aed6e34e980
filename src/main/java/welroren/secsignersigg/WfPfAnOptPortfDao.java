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
   public WfPfAnOptPortfDao( RequestContext context, SecSignerServerThread session )
   {
      super( context, session );
   }

   // creation
   @Override
   protected WfPfAnOptPortf createBo()
   { return new WfPfAnOptPortf(); }
}
