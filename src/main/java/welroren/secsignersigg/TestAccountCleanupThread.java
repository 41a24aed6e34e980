package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.mobile.bo.SecSignID;

/**
 * Deletes SecSign ID test accounts older than a specific time period from the database.
 */
public class TestAccountCleanupThread
   extends Thread
{
   /**
    * Age in minutes after which test accounts are removed.
    */
   private int retentionMinutes;

   /**
    * Pause between clean-up runs in milliseconds.
    */
   private long sleepIntervalMs;

   private RequestContext context;


   /**
    * Initializes a new instance of this thread.
    * 
    * @param context Request context that provides config settings and database access.
    */
   public TestAccountCleanupThread(RequestContext context)
   {
      this.setName("TestAccountCleanup-" + ThreadNameUtil.getThreadName(this));

      this.context = context;

      // remove test accounts older than about 12h
      this.retentionMinutes = 12 * 60;

      // check the DB for expired test accounts every 30min
      this.sleepIntervalMs = 30 * 60 * 1000;

      Logger.logInfo("SecSign ID test accounts will be removed after about " + retentionMinutes + " minutes.");
   }


   @Override
   public void run()
   {
      // Runs until the JVM stops; an interrupt is only logged and the loop goes on.
      while (true)
      {
         this.removeExpiredTestAccounts();

         try
         {
            this.sleep(sleepIntervalMs);
         }
         catch (InterruptedException e)
         {
            Logger.logWarning("SecSign ID test account clean-up thread interrupted during its sleep: " + e.getMessage());
         }
      }
   }


   /**
    * Removes test accounts that are older than the retention period.
    */
   private final void removeExpiredTestAccounts()
   {
      Connection conn = null;
      try
      {
         conn = context.getDatabase().openConnection();

         // Accounts created before now minus 720 minutes count as expired.
         Date cutoffDate = DateUtils.minutesFromNow(-this.retentionMinutes);

         Logger.logTrace("Removing all SecSign ID test accounts older than " + cutoffDate + " from the database.");

         SecSignID secSignID = new SecSignID();
         secSignID.setIsTestAccount(Boolean.TRUE);
         // Restricts deletion to test accounts created before the cutoff date.
         secSignID.addCondition("datecreated", 9, cutoffDate);

         SecSignIdBL secSignIdBL = new SecSignIdBL(context, null);
         List<SecSignID> testAccounts = secSignIdBL.findByExample(secSignID, conn);
         if (! testAccounts.isEmpty())
         {
            int i = 0;
            for (SecSignID secSignIDTestAccount : testAccounts)
            {
               Long secSignIDId = secSignIDTestAccount.getId();
               long count = secSignIdBL.deleteSecSignId(secSignIDTestAccount, conn);
               Logger.logTrace("Removed " + count + " SecSign ID test accounts SecSignID " + secSignIDId + " from the database.");
               // Commits after each account, so a later failure only rolls back work not yet
               // committed.
               conn.commit();
               i++;
            }
            Logger.logTrace("Removed " + i + " SecSign ID test accounts older than " + cutoffDate + " from the database.");
         }

         conn.commit();
      }
      catch (Exception e)
      {
         // Rollback only makes sense once a connection was opened.
         if (conn != null)
         {
            Logger.logError("Rollback the database in the SecSign ID test account clean-up thread due to: " + e.getMessage());
            try
            {
               context.getDatabase().rollback(conn, e);
            }
            catch (SQLException sqlRollback)
            {
               Logger.logException(sqlRollback);

               Logger.logError("Rollback the database in the SecSign ID test account clean-up thread failed due to: "
                     + sqlRollback.getMessage());
            }
         }
      }
      finally
      {
         // The connection is released on success and on failure.
         if (conn != null)
            context.getDatabase().closeConnection(conn);
      }
   }
}
