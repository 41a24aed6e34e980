package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.secpki.bo.RemSigHstryConf;

/**
 * Deletes remote signature history older than the configured retention period.
 */
public class RemoteSignatureHistoryDeletionTask extends DefaultOrgSchedule
{
   public RemoteSignatureHistoryDeletionTask()
   {
      super("welroren.secpki.bl.RemoteSigHstryBL.deleteExpiredEntries",
            "Delete old remote signature history");
   }


   @Override
   protected boolean isEnabled(RequestContext context)
   {
      return context.getLicence().isRemSigHstryAllowed();
   }


   @Override
   protected void applySchedule(Long orgId, OrgScheduleDao dao, RequestContext context, Connection conn) throws SecSignerException, SQLException
   {
      // No stored configuration for the organisation, or no period in it, leaves the schedule
      // inactive.
      RemSigHstryConf config = new RemSigHstryConfManager(context, null).findByOrgId(orgId, conn);
      // A retention of one day or less keeps everything, so the schedule only runs above that.
      boolean active = (config != null && config.getDeleteAfterDays() != null && config.getDeleteAfterDays() > 1);

      // Called with false as well, so lowering the retention to one day switches off a running
      // schedule.
      setScheduleActive(active, orgId, dao, conn);
   }


   @Override
   protected void execute(OrgSchedule schedule, RequestContext context, Connection conn) throws SecSignerException, SQLException, BoException
   {
      RemoteSigHstryManager historyManager = new RemoteSigHstryManager(context, null);
      // The run is a no-op when the licence does not allow the deletion.
      if (historyManager.isDeletionEnabled())
         historyManager.deleteExpiredEntries(schedule, conn);
   }
}
