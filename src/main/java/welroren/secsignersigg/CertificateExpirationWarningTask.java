/*
 * A per-organization schedule that warns the owners of certificates about to expire. The schedule
 * as a whole is enabled only when the licence enables workflow. applySchedule turns each
 * organization's schedule on or off from its workflow configuration. execute hands the run to the
 * certificate manager.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.workflow.bo.WorkflowConf;

/**
 * Warns the owners of Signature Portal certificates that expire soon.
 */
public class CertificateExpirationWarningTask extends DefaultOrgSchedule
{
   public CertificateExpirationWarningTask()
   {
      super("welroren.user.bl.UserCertificateBL.sendExpirationWarnings",
            "Warn about expiring Signature Portal certificates");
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
      // Only a positive configured value turns the schedule on; zero or a negative value switches
      // it off for that organization.
      boolean active = conf.getSecSignerCertExpirationWarning() > 0;

      setScheduleActive(active, orgId, dao, conn);
   }


   @Override
   protected void execute(OrgSchedule schedule, RequestContext context, Connection conn) throws SecSignerException, SQLException, BoException
   {
      UserCertificateManager certificateManager = new UserCertificateManager(context, null);
      // The run is a no-op when the licence does not allow the warning.
      if (certificateManager.isExpirationWarningEnabled())
         certificateManager.sendExpirationWarnings(schedule, conn);
   }
}
