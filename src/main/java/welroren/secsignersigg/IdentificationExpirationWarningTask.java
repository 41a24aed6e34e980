/*
 * Runs, for each organisation, a scheduled job for warning about expiring remote signature
 * identifications. applySchedule switches the organisation's schedule on only while its workflow
 * configuration, with overrides applied, holds a warning value above zero. Each run then asks the
 * account logic whether the warning is allowed before calling it.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.workflow.bo.WorkflowConf;

/**
 * Warns the owners of remote signature identifications that expire soon.
 */
public class IdentificationExpirationWarningTask extends DefaultOrgSchedule
{
   public IdentificationExpirationWarningTask()
   {
      super("welroren.secpki.bl.RemSigProvAccntBL.warnExpiringIdentifications",
            "Warn about expiring remote signature identifications");
   }


   @Override
   protected boolean isEnabled(RequestContext context)
   {
      // The licence decides this, apart from the per-organisation setting that applySchedule
      // reads.
      return context.getLicence().isWorkflowEnabled();
   }


   @Override
   protected void applySchedule(Long orgId, OrgScheduleDao dao, RequestContext context, Connection conn) throws SecSignerException, SQLException
   {
      WorkflowConf conf = new WorkflowConfService(context, null).getConfigWithOverrides(orgId, conn);
      // A warning value of zero or below turns the schedule off.
      boolean active = conf.getRemoteSigProvIdentExpirationWarning() > 0;

      setScheduleActive(active, orgId, dao, conn);
   }


   @Override
   protected void execute(OrgSchedule schedule, RequestContext context, Connection conn) throws SecSignerException, SQLException, BoException
   {
      RemSigProvAccntBo accountBo = new RemSigProvAccntBo(context, null);
      // The run is a no-op when the licence does not allow the warning.
      if (accountBo.isIdentExpiryWarningEnabled())
         accountBo.warnExpiringIdentifications(schedule, conn);
   }
}
