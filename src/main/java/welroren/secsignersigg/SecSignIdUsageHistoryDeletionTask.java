/*
 * Keeps a per-organisation schedule that deletes old SecSign ID usage history. The task applies
 * only when the licence enables SecSign ID. applySchedule turns each organisation's schedule on or
 * off from its user configuration, and execute hands the schedule to SecSignIdUseBL, which does
 * the deletion.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.user.bo.UserConfig;

/**
 * Deletes SecSign ID usage history older than the configured number of days.
 */
public class SecSignIdUsageHistoryDeletionTask extends DefaultOrgSchedule
{
   public SecSignIdUsageHistoryDeletionTask()
   {
      super("welroren.mobile.bl.SecSignIDUseBL.deleteOldUsageHistory",
            "Delete old SecSign ID usage history");
   }


   @Override
   protected boolean isEnabled(RequestContext context)
   {
      return context.getLicence().isSecSignIdEnabled();
   }


   @Override
   protected void applySchedule(Long orgId, OrgScheduleDao dao, RequestContext context, Connection conn) throws SecSignerException, SQLException
   {
      UserConfigDao configDao = new UserConfigDao(context, null);
      UserConfig userConfig = configDao.findConfig(orgId, conn);
      // Active only for a positive setting; null or zero stops the schedule.
      boolean active = (userConfig.getDltUsageHistOlder() != null && userConfig.getDltUsageHistOlder() > 0);

      // A setting of 30, for example, activates the organisation's schedule, while 0 or null
      // deactivates it.
      setScheduleActive(active, orgId, dao, conn);
   }


   @Override
   protected void execute(OrgSchedule schedule, RequestContext context, Connection conn) throws SecSignerException, SQLException, BoException
   {
      // A new SecSignIdUseBL does the deletion within the caller's connection.
      new SecSignIdUseBL(context, null).deleteOldUsageHistory(schedule, conn);
   }
}
