/*
 * Built-in org job that deletes expired portfolios from the archive. The licence must enable both
 * workflow and archive, and the job is switched on for an org when its workflow configuration has
 * a positive signer limit index. Each run delegates to ArchPortfolioManager, but only while that
 * manager reports deletion as enabled.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.workflow.bo.WorkflowConf;

public class DeleteArchivedPortfoliosSchedule extends DefaultOrgSchedule
{
   public DeleteArchivedPortfoliosSchedule()
   {
      // The first argument is the server process key stored in OrgSchedule rows and used for
      // lookup, so rows saved under a different key would no longer match this job.
      super("welroren.archive.bl.ArchPortfolioBL.deleteExpiredArchivePortfolios", "Delete archived Signature Portal portfolios from the archive");
   }


   @Override
   protected boolean isEnabled(RequestContext context)
   {
      return context.getLicence().isWorkflowEnabled() && context.getLicence().isArchiveEnabled();
   }


   @Override
   protected void applySchedule(Long orgId, OrgScheduleDao dao, RequestContext context, Connection conn) throws SecSignerException, SQLException
   {
      WorkflowConf workflowConf = WorkflowConfService.findConfig(orgId, conn);
      // Null, zero or a negative index stops the job; for example 0 stops it and 3 starts it.
      boolean active = (workflowConf.getSignerLimitIndex() != null && workflowConf.getSignerLimitIndex() > 0);

      setScheduleActive(active, orgId, dao, conn);
   }


   @Override
   protected void execute(OrgSchedule schedule, RequestContext context, Connection conn) throws SecSignerException, SQLException, BoException
   {
      ArchPortfolioManager portfolioManager = new ArchPortfolioManager(context, null);
      if (portfolioManager.isDeletionEnabled())
         portfolioManager.deleteExpiredPortfolios(schedule, conn);
   }
}
