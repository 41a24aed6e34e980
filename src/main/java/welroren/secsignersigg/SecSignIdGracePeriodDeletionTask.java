/*
 * Defines a per-organisation schedule that applies only when the licence enables SecSign IDs. It
 * is switched on for each organisation it is applied to, and on each run it hands the schedule and
 * connection to SecSignIdBL, which deletes the IDs whose grace period has passed.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;

/**
 * Deletes SecSign IDs whose deletion grace period has passed; each ID carries its own period, so
 * the schedule always runs.
 */
public class SecSignIdGracePeriodDeletionTask extends DefaultOrgSchedule
{
   public SecSignIdGracePeriodDeletionTask()
   {
      super("welroren.mobile.bl.SecSignIDBL.deleteExpiredGracePeriodIds",
            "Delete SecSign IDs after their deletion grace period");
   }


   @Override
   protected boolean isEnabled(RequestContext context)
   {
      return context.getLicence().isSecSignIdEnabled();
   }


   @Override
   protected void applySchedule(Long orgId, OrgScheduleDao dao, RequestContext context, Connection conn) throws SecSignerException, SQLException
   {
      // No setting of the organisation is read, so the schedule is marked active whatever orgId
      // is.
      boolean active = true;

      setScheduleActive(active, orgId, dao, conn);
   }


   @Override
   protected void execute(OrgSchedule schedule, RequestContext context, Connection conn) throws SecSignerException, SQLException, BoException,
         SecResultException
   {
      new SecSignIdBL(context, null).deleteExpiredGracePeriodIds(schedule, conn);
   }
}
