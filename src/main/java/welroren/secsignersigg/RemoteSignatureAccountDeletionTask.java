package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.workflow.bo.WorkflowConf;

/**
 * Deletes remote signature provider accounts of internal and external users after the configured
 * period of inactivity.
 */
public class RemoteSignatureAccountDeletionTask extends DefaultOrgSchedule
{
   public RemoteSignatureAccountDeletionTask()
   {
      super("welroren.secpki.bl.RemSigProvAccntBL.deleteInactiveAccounts",
            "Delete inactive remote signature accounts");
   }


   @Override
   protected boolean isEnabled(RequestContext context)
   {
      return context.getLicence().isWorkflowEnabled();
   }


   @Override
   protected void applySchedule(Long orgId, OrgScheduleDao dao, RequestContext context, Connection conn) throws SecSignerException, SQLException
   {
      // The configuration with overrides is read, so the organisation's own periods decide rather
      // than defaults alone.
      WorkflowConf conf = new WorkflowConfService(context, null).getConfigWithOverrides(orgId, conn);
      // Either period above zero runs the schedule; both at zero or below switch it off.
      boolean active = conf.getDeleteRemoteSigProvInternalInactive() > 0 || conf.getDeleteRemoteSigProvExternalInactive() > 0;

      // Called with false as well, so a schedule turned on earlier is switched off once both
      // periods are cleared.
      setScheduleActive(active, orgId, dao, conn);
   }


   @Override
   protected void execute(OrgSchedule schedule, RequestContext context, Connection conn) throws SecSignerException, SQLException, BoException
   {
      RemSigProvAccntBo accountBo = new RemSigProvAccntBo(context, null);
      // The run is a no-op when the licence does not allow the deletion.
      if (accountBo.isAccountDeletionEnabled())
         accountBo.deleteInactiveAccounts(schedule, conn);
   }
}
