/*
 * Runs, for each organisation, a scheduled job for locking SecSign ID users after a period of
 * inactivity. applySchedule switches the schedule on from the organisation's user configuration,
 * and only for a positive lock-after-inactive value. Each run passes the schedule and the
 * connection to lockInactiveUsers.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.user.bo.UserConfig;

/**
 * Locks SecSign IDs of users after the configured period of inactivity.
 */
public class InactiveSecSignIdLockTask extends DefaultOrgSchedule
{
   public InactiveSecSignIdLockTask()
   {
      super("welroren.mobile.bl.SecSignIDUseBL.lockInactiveSecSignIDUsers",
            "Lock inactive SecSign ID users");
   }


   @Override
   protected boolean isEnabled(RequestContext context)
   {
      // The licence's SecSign ID feature gates this, apart from the per-organisation setting that
      // applySchedule reads.
      return context.getLicence().isSecSignIdEnabled();
   }


   @Override
   protected void applySchedule(Long orgId, OrgScheduleDao dao, RequestContext context, Connection conn) throws SecSignerException, SQLException
   {
      UserConfigDao configDao = new UserConfigDao(context, null);
      UserConfig userConfig = configDao.findConfig(orgId, conn);
      // Active only for a positive setting; null or zero stops the schedule.
      boolean active = (userConfig.getLockAfterInactive() != null && userConfig.getLockAfterInactive() > 0);

      setScheduleActive(active, orgId, dao, conn);
   }


   @Override
   protected void execute(OrgSchedule schedule, RequestContext context, Connection conn) throws SecSignerException, SQLException, BoException
   {
      new SecSignIdUseBL(context, null).lockInactiveUsers(schedule, conn);
   }
}
