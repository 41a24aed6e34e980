/*
 * Built-in org job that deletes profile data of inactive SecSign ID users. No licence flag
 * restricts it, and it is active for an org whose user configuration has a positive
 * delProfileAftrIna value. Each run hands the schedule to SecSignIdUseBL without any further
 * enabled check.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.user.bo.UserConfig;

public class DeleteInactiveSecSignIdSchedule extends DefaultOrgSchedule
{
   public DeleteInactiveSecSignIdSchedule()
   {
      super("welroren.mobile.bl.SecSignIDUseBL.deleteProfileOfInactiveSecSignIDUsers",
            "Delete profile data of inactive SecSign ID users");
   }


   @Override
   protected boolean isEnabled(RequestContext context)
   {
      // Always true, so checkSchedule never skips this job for licence reasons and every org gets
      // a row for it.
      return true;
   }


   @Override
   protected void applySchedule(Long orgId, OrgScheduleDao dao, RequestContext context, Connection conn) throws SecSignerException, SQLException
   {
      UserConfigDao configDao = new UserConfigDao(context, null);
      UserConfig userConfig = configDao.findConfig(orgId, conn);
      // For example a value of 0 or null stops the job, and 90 starts it.
      boolean active = (userConfig.getDelProfileAftrIna() != null && userConfig.getDelProfileAftrIna() > 0);

      setScheduleActive(active, orgId, dao, conn);
   }


   @Override
   protected void execute(OrgSchedule schedule, RequestContext context, Connection conn) throws SecSignerException, SQLException, BoException
   {
      SecSignIdUseBL secSignIdUseBL = new SecSignIdUseBL(context, null);
      secSignIdUseBL.deleteInactiveProfileData(schedule, conn);
   }
}
