/*
 * Built-in org job that deletes external user data after a period of inactivity. It needs a
 * licence with workflow enabled and is active for an org whose user configuration has a positive
 * delExtUserAftrIna value. Each run hands the schedule to ExternalUserDao, but only when that DAO
 * reports deletion as enabled.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.user.bo.UserConfig;

public class DeleteExternalUsersSchedule extends DefaultOrgSchedule
{
   public DeleteExternalUsersSchedule()
   {
      super("welroren.user.bl.ExternalUserBL.deleteExternalUserDataAfterInactivity",
            "Delete external user data after inactivity");
   }


   @Override
   protected boolean isEnabled(RequestContext context)
   {
      return context.getLicence().isWorkflowEnabled();
   }


   @Override
   protected void applySchedule(Long orgId, OrgScheduleDao dao, RequestContext context, Connection conn) throws SecSignerException, SQLException
   {
      UserConfigDao configDao = new UserConfigDao(context, null);
      UserConfig userConfig = configDao.findConfig(orgId, conn);
      // A null or non-positive value stops the job; for example null stops it and 30 starts it.
      boolean active = (userConfig.getDelExtUserAftrIna() != null && userConfig.getDelExtUserAftrIna() > 0);

      setScheduleActive(active, orgId, dao, conn);
   }


   @Override
   protected void execute(OrgSchedule schedule, RequestContext context, Connection conn) throws SecSignerException, SQLException, BoException
   {
      ExternalUserDao extUserDao = new ExternalUserDao(context, null);
      // The schedule row is passed along with the connection, so the deletion commits or rolls
      // back together with runSchedule's transaction.
      if (extUserDao.isDeletionEnabled())
         extUserDao.deleteInactiveUsers(schedule, conn);
   }
}
