/*
 * Runs the per-organisation deletion of old transaction history. It applies only when the licence
 * enables mobile authentication. Each organisation's schedule is switched on or off from its
 * configured day count, and execution hands the schedule to the history logic.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.user.bo.UserConfig;

/**
 * Deletes transaction history older than the configured number of days.
 */
public class TransactionHistoryDeletionTask extends DefaultOrgSchedule
{
   public TransactionHistoryDeletionTask()
   {
      super("welroren.user.bl.TransRelHstryBL.deleteOldTransHistory",
            "Delete old transaction history");
   }


   @Override
   protected boolean isEnabled(RequestContext context)
   {
      return context.getLicence().isMobileAuthEnabled();
   }


   @Override
   protected void applySchedule(Long orgId, OrgScheduleDao dao, RequestContext context, Connection conn) throws SecSignerException, SQLException
   {
      UserConfigDao configDao = new UserConfigDao(context, null);
      UserConfig userConfig = configDao.findConfig(orgId, conn);
      // Active only for a positive setting; null or zero stops the schedule.
      boolean active = (userConfig.getDltTransHistOlder() != null && userConfig.getDltTransHistOlder() > 0);

      // false is passed as well as true, so clearing the setting also switches off a schedule that
      // was active.
      setScheduleActive(active, orgId, dao, conn);
   }


   @Override
   protected void execute(OrgSchedule schedule, RequestContext context, Connection conn) throws SecSignerException, SQLException, BoException
   {
      // The schedule is passed on, and the history logic does the actual deletion.
      new TransRelHstryBl(context, null).deleteOldTransHistory(schedule, conn);
   }
}
