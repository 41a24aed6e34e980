/*
 * Built-in org job that deletes finished and expired Signature Portal portfolios. It is licensed
 * whenever workflow is enabled and is switched on when either of two workflow configuration values
 * is positive. Each run delegates to WorkflPortfolioJob while that job reports deletion as
 * enabled.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.workflow.bo.WorkflowConf;

public class DeleteFinishedPortfoliosSchedule extends DefaultOrgSchedule
{
   public DeleteFinishedPortfoliosSchedule()
   {
      super("welroren.workflow.bl.WorkflPortfolioBL.deleteExpiredSignaturePortalPortfolios",
            "Delete finished and expired Signature Portal portfolio");
   }


   @Override
   protected boolean isEnabled(RequestContext context)
   {
      return context.getLicence().isWorkflowEnabled();
   }


   @Override
   protected void applySchedule(Long orgId, OrgScheduleDao dao, RequestContext context, Connection conn) throws SecSignerException, SQLException
   {
      WorkflowConf workflowConf = WorkflowConfService.findConfig(orgId, conn);
      // Either value alone is enough: action order null with signer group index 2 activates the
      // job, and only when neither value is positive is it stopped.
      boolean active = (workflowConf.getWorkflowActionOrder() != null && workflowConf.getWorkflowActionOrder() > 0) ||
            (workflowConf.getSignerGroupIndex() != null && workflowConf.getSignerGroupIndex() > 0);

      setScheduleActive(active, orgId, dao, conn);
   }


   @Override
   protected void execute(OrgSchedule schedule, RequestContext context, Connection conn) throws SecSignerException, SQLException, BoException,
         SecResultException
   {
      WorkflPortfolioJob portfolioJob = new WorkflPortfolioJob(context, null);
      // When deletion is disabled, the run does nothing and runSchedule still commits an empty
      // transaction.
      if (portfolioJob.isDeletionEnabled())
         portfolioJob.runPortfolioDeletion(schedule, conn);
   }
}
