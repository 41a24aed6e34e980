/*
 * Registers a fixed set of built-in per-organization jobs, keyed by server process name, and
 * connects them to the OrgSchedule rows stored in the database. At class load the static block
 * builds one instance of each subclass and indexes it by getName(), and every lookup, runner and
 * check reads those two read-only collections. checkSchedule makes sure each org has a row for
 * every licensed job, inserting it inactive, and then lets the subclass's applySchedule start or
 * stop it from the org configuration. runSchedule and runActiveSchedules later send a stored row
 * back to its subclass's execute, with one commit or rollback per schedule.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import welroren.bo.OrgSchedule;

public abstract class DefaultOrgSchedule
{
   /**
    * Holds the same names as the key set of schedulesByName; both are filled once in the static
    * block and then wrapped as unmodifiable.
    */
   private static final Set<String> processNames;
   private static final Map<String, DefaultOrgSchedule> schedulesByName;

   protected final String name;
   protected final String description;


   static
   {
      // Each entry needs a distinct name: for a repeated name the map keeps the last instance and
      // the set keeps one copy, so a duplicate would replace an earlier job.
      final DefaultOrgSchedule[] defaultSchedules = new DefaultOrgSchedule[]
      {
         new InactiveSecSignIdLockTask(),

         new DeleteInactiveSecSignIdSchedule(),

         new RemoteSignatureAccountDeletionTask(),

         new DeleteExternalUsersSchedule(),

         new RemoteSignatureHistoryDeletionTask(),

         new DeleteFinishedPortfoliosSchedule(),

         new DeleteArchivedPortfoliosSchedule(),

         new SignaturePortalReminderTask(),

         new MissingSignatureImageReminderTask(),

         new IdentificationExpirationWarningTask(),

         new CertificateExpirationWarningTask(),

         new NotificationPeriodicCheckTask(),

         new SecSignIdUsageHistoryDeletionTask(),

         new TransactionHistoryDeletionTask(),

         new SecSignIdGracePeriodDeletionTask()
      };

      final Set<String> processes = new HashSet<String>();
      final Map<String, DefaultOrgSchedule> schedules = new HashMap<String, DefaultOrgSchedule>();

      for (DefaultOrgSchedule schedule : defaultSchedules)
      {
         processes.add(schedule.getName());
         schedules.put(schedule.getName(), schedule);
      }

      // Wrapping happens only after the loop has finished, so no job can be added or removed once
      // the class is initialized.
      processNames = Collections.unmodifiableSet(processes);
      schedulesByName = Collections.unmodifiableMap(schedules);
   }


   public static void propagateOrgId(Long orgId, RequestContext context)
   {
      AuthSessionService service = context.getAuthSessionService();
      if (service instanceof SecSignIdManager)
      {
         ((SecSignIdManager) service).invalidateOrg(orgId);
      }
   }


   public static void runSchedule(OrgSchedule schedule, RequestContext context)
   {
      // Dispatch uses the row's server process string, which must equal a registered getName(); an
      // unknown name yields null, and the exception it causes is caught below like any other
      // execution failure.
      DefaultOrgSchedule defaultSchedule = schedulesByName.get(schedule.getServerProcess());
      Connection conn = null;

      try
      {
         // Each run opens its own connection, so one schedule's commit or rollback never affects
         // another schedule or the caller's connection.
         conn = context.openConnection();

         defaultSchedule.execute(schedule, context, conn);

         context.commit(conn);
      }
      catch (Exception e)
      {
         // Failures are logged and rolled back, not rethrown, so a caller such as
         // runActiveSchedules goes on with the next schedule.
         Logger.logException(e);
         context.rollback(conn, e);
      }
      finally
      {
         // Called in every case, even when opening failed and conn is still null.
         context.releaseConnection(conn);
      }
   }


   /** @return whether the server process is a registered built-in process of the organizations */
   public static boolean isDefaultProcess(String serverProcess)
   {
      return processNames.contains(serverProcess);
   }


   /** @return whether the licence enables the registered server process */
   public static boolean isProcessEnabled(String serverProcess, RequestContext context)
   {
      // The process must be registered, which isDefaultProcess can check first; for any other name
      // the lookup returns null.
      return schedulesByName.get(serverProcess).isEnabled(context);
   }


   /**
    * Runs the active org schedules of the server process, or of all processes if it is null, those
    * of one organization or, without one, of all; each runs in its own transaction.
    */
   public static void runActiveSchedules(String serverProcess, Long orgId, RequestContext context, Connection conn) throws SQLException
   {
      // Only the listing uses the caller's connection; each matching row then runs through
      // runSchedule on a new connection. Example: serverProcess null and orgId 7 runs every listed
      // schedule of org 7 whatever its process.
      for (OrgSchedule schedule : new OrgScheduleDao(context, null).getAllSchedules(true, conn))
      {
         if ((serverProcess == null || serverProcess.equals(schedule.getServerProcess())) && (orgId == null || orgId.equals(schedule.getOrgId())))
         {
            runSchedule(schedule, context);
         }
      }
   }


   /**
    * Checks every org against every registered job. Any exception, even from a single
    * checkSchedule call, ends the whole pass and is only logged, so the remaining orgs and jobs
    * stay unchecked.
    */
   public static void checkAllDefaultSchedules(RequestContext context, Connection conn)
   {
      try
      {
         Logger.logTrace("Will check whether all default org schedules have been configured in the database.");

         OrgDao orgDao = new OrgDao(context, null);
         Long[] orgIds = orgDao.getAllOrgIds(conn);

         // A null array is the only case treated as having no organizations; an empty array just
         // skips the loops and still logs success.
         if (null == orgIds)
         {
            Logger.logWarning("There is no organization in the database. Cannot check whether all default org schedules have been configured in the database.");
         }
         else
         {
            OrgScheduleDao dao = new OrgScheduleDao(context, null);
            Collection<DefaultOrgSchedule> values = schedulesByName.values();
            for (Long orgId : orgIds)
            {
               for (DefaultOrgSchedule schedule : values)
               {
                  checkSchedule(schedule, orgId, dao, context, conn);
               }
            }

            Logger.logInfo("All default org schedules have been configured in the database.");
         }
      }
      catch (Exception e)
      {
         Logger.logWarning("Error during default user group check: " + e.getLocalizedMessage());
         Logger.logException(e);
      }
   }


   /**
    * Runs the same per-job check for one org; the first failing job stops the rest, and the
    * exception is logged rather than thrown.
    */
   public static void checkDefaultSchedules(Long orgId, RequestContext context, Connection conn)
   {
      try
      {
         Logger.logTrace("Will check whether default org schedules exists for org ID '" + orgId + "'.");

         OrgScheduleDao dao = new OrgScheduleDao(context, null);
         for (DefaultOrgSchedule schedule : schedulesByName.values())
         {
            checkSchedule(schedule, orgId, dao, context, conn);
         }

         Logger.logInfo("All default org schedules have been configured in the database for org ID '" + orgId + "'.");
      }
      catch (Exception e)
      {
         Logger.logWarning("Error during default org schedules check: " + e.getLocalizedMessage());
         Logger.logException(e);
      }
   }


   /**
    * Order matters: a null org or job only logs and returns, a job without a name throws, an
    * unlicensed job is skipped before any database write, and only then is the row ensured and
    * applySchedule called.
    */
   private static void checkSchedule(DefaultOrgSchedule schedule, Long orgId, OrgScheduleDao dao, RequestContext context, Connection conn)
      throws SecSignerException, SQLException
   {
      if (orgId == null)
      {
         Logger.logWarning("Org ID is null. Cannot check default org schedule " + schedule);
         return;
      }
      if (schedule == null)
      {
         Logger.logWarning("Default org schedule is null. Cannot check for org with ID '" + orgId + "'.");
         return;
      }
      if (StringUtil.isNullOrEmpty(schedule.getName()))
      {
         throw new SecSignerException("Default org schedule " + schedule.getClass().getName() + " has not server process.");
      }

      if (!schedule.isEnabled(context))
      {
         Logger.logWarning("Default org schedule " + schedule + " is not enabled by licence and cannot be checked for org '"
                           + new OrgDao(context, null).getShortNameByOrgId(conn, orgId) + "' with ID '" + orgId + "'.");
         return;
      }

      OrgSchedule orgSchedule = new OrgSchedule();
      orgSchedule.setOrgId(orgId);
      orgSchedule.setServerProcess(schedule.getName());
      // Searches by org ID and server process only; an empty result means the row is missing and
      // has to be created.
      if (dao.findByExample(orgSchedule, conn).isEmpty())
      {
         Logger.logInfo("Did not find an org schedule for server process '" + schedule.getName() + "' in the database for org '"
                        + new OrgDao(context, null).getShortNameByOrgId(conn, orgId) + "' with ID '" + orgId + "'.");
         OrgSchedule newOrgSchedule = new OrgSchedule();
         newOrgSchedule.setOrgId(orgId);
         newOrgSchedule.setServerProcess(schedule.getName());
         newOrgSchedule.setDescription(schedule.getDescription());
         // New rows start inactive; the applySchedule call right after decides from the org
         // configuration whether to start them.
         newOrgSchedule.setActive(Boolean.FALSE);
         try
         {
            dao.insert(newOrgSchedule, conn);
         }
         catch (BoException e)
         {
            throw new SecSignerException("Could not insert default org schedule '" + schedule + "' into database for org with ID '" + orgId + "': " + e.getMessage(), e);
         }
      }

      // Also runs for rows that already existed, so each check brings the active state back in
      // line with the current org configuration.
      schedule.applySchedule(orgId, dao, context, conn);
   }


   protected DefaultOrgSchedule(String name, String description)
   {
      this.name = name;
      this.description = description;
   }


   /**
    * Licence gate used by checkSchedule and isProcessEnabled; when it returns false, checkSchedule
    * leaves any existing row as it is.
    */
   protected abstract boolean isEnabled(RequestContext context);


   /**
    * Decides from the org configuration whether this job should run for the org; each subclass
    * here applies the result through setScheduleActive.
    */
   protected abstract void applySchedule(Long orgId, OrgScheduleDao dao, RequestContext context, Connection conn) throws SecSignerException, SQLException;


   /**
    * Finds the row by this job's name and the org ID; when there is none, nothing is started or
    * stopped, which is why checkSchedule inserts the row before calling applySchedule.
    */
   protected final void setScheduleActive(boolean active, Long orgId, OrgScheduleDao dao, Connection conn) throws SecSignerException, SQLException
   {
      OrgSchedule orgSchedule = dao.getScheduleByProcess(getName(), orgId, conn);
      if (orgSchedule != null)
      {
         if (active)
         {
            dao.startSchedule(orgSchedule.getId(), orgId, conn);
         }
         else
         {
            dao.stopSchedule(orgSchedule.getId(), orgId, conn);
         }
      }
   }


   /**
    * Does the job for one stored row on a connection that runSchedule commits on success and rolls
    * back on any exception.
    */
   protected abstract void execute(OrgSchedule schedule, RequestContext context, Connection conn) throws SecSignerException, SQLException, BoException, SecResultException;


   public String getName()
   {
      return name;
   }


   public String getDescription()
   {
      return description;
   }


   /**
    * The name is also the text that checkSchedule's log messages print for a job.
    */
   @Override
   public String toString()
   {
      return getName();
   }
}
