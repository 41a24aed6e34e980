/*
 * Runs the periodic notification check for one organisation as a scheduled job, and only while the
 * licence enables workflows. applySchedule switches the organisation's schedule on through the DAO
 * on the caller's connection. Each run builds a notification scheduler from newly created DAOs and
 * a user ID service, all bound to the request context, and hands it the schedule's organisation ID
 * and the same connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;

/**
 * Runs the periodic notification checks (certificates, licence, mail and properties) for the
 * system administrators of an organisation.
 */
public class NotificationPeriodicCheckTask extends DefaultOrgSchedule
{
   public NotificationPeriodicCheckTask()
   {
      super("welroren.notifications.bl.NotificationBL.runPeriodicCheck",
            "Periodic notification check");
   }


   @Override
   protected boolean isEnabled(RequestContext context)
   {
      return context.getLicence().isWorkflowEnabled();
   }


   @Override
   protected void applySchedule(Long orgId, OrgScheduleDao dao, RequestContext context, Connection conn) throws SecSignerException, SQLException
   {
      // The flag is fixed at true, so every organisation this is applied to gets an active
      // schedule.
      boolean active = true;

      setScheduleActive(active, orgId, dao, conn);
   }


   @Override
   protected void execute(OrgSchedule schedule, RequestContext context, Connection conn) throws SecSignerException, SQLException, BoException
   {
      NotificationScheduler scheduler = new NotificationScheduler(
            new NotificationDao(context, null),
            new NotificationConfDao(context, null),
            new UserIdService(context, null),
            new OrgDao(context, null),
            context);
      scheduler.runPeriodicCheckForOrg(schedule.getOrgId(), conn, false);
   }
}
