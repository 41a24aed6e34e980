/*
 * Sends Signature Portal reminders through a schedule kept per organization, and reports itself
 * enabled only when the licence enables workflow. For each organization, the schedule is switched
 * on or off from that organization's workflow configuration with overrides applied. A run builds a
 * portfolio job and lets it send the reminders for the schedule.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.workflow.bo.WorkflowConf;

/**
 * Reminds the signers of Signature Portal portfolios that wait for them.
 */
public class SignaturePortalReminderTask extends DefaultOrgSchedule
{
   public SignaturePortalReminderTask()
   {
      super("welroren.workflow.bl.WorkflPortfolioBL.sendSignaturePortalReminders",
            "Send Signature Portal reminders");
   }


   @Override
   protected boolean isEnabled(RequestContext context)
   {
      return context.getLicence().isWorkflowEnabled();
   }


   @Override
   protected void applySchedule(Long orgId, OrgScheduleDao dao, RequestContext context, Connection conn) throws SecSignerException, SQLException
   {
      WorkflowConf conf = new WorkflowConfService(context, null).getConfigWithOverrides(orgId, conn);
      // Either setting alone is enough: a null or zero timeout with signer order index 2 still
      // activates the schedule, while both null or zero deactivate it.
      boolean active = (conf.getSignerTimeout() != null && conf.getSignerTimeout() > 0) ||
            (conf.getSignerOrderIndex() != null && conf.getSignerOrderIndex() > 0);

      setScheduleActive(active, orgId, dao, conn);
   }


   @Override
   protected void execute(OrgSchedule schedule, RequestContext context, Connection conn) throws SecSignerException, SQLException, BoException
   {
      WorkflPortfolioJob portfolioJob = new WorkflPortfolioJob(context, null);
      // The run is a no-op when the job reports reminders disabled.
      if (portfolioJob.isReminderEnabled())
         portfolioJob.runPortfolioReminders(schedule, conn);
   }
}
