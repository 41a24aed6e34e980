/*
 * Runs an endless daemon loop that first reads the FIDO settings of the first organization on each
 * pass. It then deletes the credentials the credential service returns as created before a
 * timeout, and, when due, downloads and stores the FIDO metadata table of contents. loadSettings
 * fills three fields that the other two steps read in the same pass, so it must run first. Each
 * step opens its own connection with auto-commit off, commits on success, and on failure rolls
 * back and logs. It closes the connection in finally, so one failing step does not stop the loop.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.FidoSettings;

public class FidoMaintenanceThread extends Thread
{
  /**
   * Pause between passes in milliseconds, taken from the thread-sleep setting in seconds; for
   * example, 300 becomes 300000.
   */
  private long sleepMillis;
  /**
   * Age in milliseconds after which credentials are deleted, taken from the registration timeout
   * in seconds.
   */
  private long removeUnfinishedBeforeMillis;
  /**
   * Set by loadSettings on each pass and read by updateMetaData in the same pass.
   */
  private boolean metaDataUpdateNeeded;
  
  public FidoMaintenanceThread()
  {
    setName("FIDOCredentials" + ThreadNameUtil.getThreadName(this) + ">" + ThreadNameUtil.getCurrentThreadName());
    // As a daemon thread, this endless loop does not keep the JVM alive at shutdown.
    setDaemon(true);
  }
  
  @Override
  public synchronized void start()
  {
    super.start();
    Logger.logInfo("FIDO Thread started.");
  }
  
  private final void loadSettings()
  {
    Connection conn = null;
    try
    {
      conn = RequestContext.getInstance().getDatabase("secpkidb").openConnection();
      conn.setAutoCommit(false);
      FidoSettingsService fidoSettingsService = new FidoSettingsService(RequestContext.getInstance(), null);
      FidoSettings fidoSettings = fidoSettingsService.getSettingsForOrg(OrgDao.getFirstOrgIdOrLoad(RequestContext.getInstance(), conn), conn);
      sleepMillis = (fidoSettings.getThreadSleep() * 1000L);
      removeUnfinishedBeforeMillis = (fidoSettings.getRegTimeout() * 1000L);
      Calendar cal = Calendar.getInstance();
      // Calendar field 5 is DATE, so this moves the time back one day; the result is the cutoff
      // for a recent last update.
      cal.add(5, -1);
      

      // An update is due when neither date has ever been set, or when nextUpdate is past and the
      // last update is missing or more than a day old.
      if (((fidoSettings.getNextUpdate() == null) && (fidoSettings.getLastUpdate() == null)) || ((fidoSettings.getNextUpdate() != null) && (fidoSettings.getNextUpdate().before(new java.util.Date())) && ((fidoSettings.getLastUpdate() == null) || (fidoSettings.getLastUpdate().before(cal.getTime())))))
      {

        // Example: with nextUpdate yesterday and lastUpdate three days ago, an update runs. With
        // lastUpdate an hour ago instead, it does not.
        metaDataUpdateNeeded = true;
        Logger.logTrace("FIDO meta data update is needed because the nextUpdate is " + fidoSettings.getNextUpdate() + " and the lastUpdate was " + fidoSettings.getLastUpdate());
      } else {
        metaDataUpdateNeeded = false;
      }
      Logger.logTrace("ThreadSleepMillis: " + sleepMillis + " removeUnfinishedCredsBeforeMillis: " + removeUnfinishedBeforeMillis + " metaDataUpdateNeeded: " + metaDataUpdateNeeded + " lastUpdate: " + fidoSettings.getLastUpdate() + " nextUpdate: " + fidoSettings.getNextUpdate());
      

      conn.commit();
    } catch (Exception e) {
      Logger.logError("Exception while getting FidoSettings in FIDO Thread: " + e.getMessage());
      Logger.logException(e);
      // Fallback values when the settings can't be read: a ten-minute pause, a one-minute timeout
      // and no metadata download on this pass.
      sleepMillis = 600000L;
      removeUnfinishedBeforeMillis = 60000L;
      metaDataUpdateNeeded = false;
      try
      {
        if (conn != null) conn.rollback();
      } catch (SQLException e1) {
        Logger.logException(e1);
        Logger.logError("Rollback of FIDO Thread failed due to: " + e1.getMessage());
      }
      
    }
    finally
    {
      RequestContext.getInstance().getDatabase("secpkidb").closeConnection(conn);
    }
  }
  
  @Override
  public void run()
  {
    Logger.logTrace("Starting run loop for FIDO thread");
    while (true)
    {
      loadSettings();
      removeUnfinishedCredentials();
      updateMetaData();
      try
      {
        // An interrupt is only logged; the loop carries on and the next pass starts at once.
        sleep(sleepMillis);
      } catch (InterruptedException e) {
        Logger.logError("FIDO Thread interrupted while waiting: " + e.getMessage());
        Logger.logException(e);
      }
    }
  }
  
  private final void removeUnfinishedCredentials() {
    Connection conn = null;
    try
    {
      conn = RequestContext.getInstance().getDatabase("secpkidb").openConnection();
      conn.setAutoCommit(false);
      // Example: with a 60000 ms timeout, the limit is one minute before now.
      java.util.Date creationDateLimit = new java.util.Date(System.currentTimeMillis() - removeUnfinishedBeforeMillis);
      FidoCredentialService fidoCredentialDao = new FidoCredentialService(RequestContext.getInstance(), null);
      List<FidoCredential> unfinishedCredentials = fidoCredentialDao.findByDateCreated(creationDateLimit, conn);
      
      if (!unfinishedCredentials.isEmpty()) {
        Logger.logTrace("Deleting " + unfinishedCredentials.size() + " unfinished FidoCredentials from the DB that are older than " + creationDateLimit);
        for (FidoCredential unfinishedCredential : unfinishedCredentials) {
          Logger.logTrace("Deleting unfinished FidoCredential from the DB for SecSignIdId " + unfinishedCredential.getSecSignIdId() + " created on " + unfinishedCredential.getDateCreated());
          // The delete receives a fresh object that carries nothing but the id.
          FidoCredential credential = new FidoCredential();
          credential.setId(unfinishedCredential.getId());
          fidoCredentialDao.deleteByBo(credential, conn);
        }
      } else {
        Logger.logTrace("No unfinished FidoCredentials to delete from the DB that are older than " + creationDateLimit);
      }
      // One commit covers all deletions, so a failure partway through rolls back every delete of
      // this pass.
      conn.commit();
    } catch (Exception e) {
      Logger.logError("Exception in FIDO Thread: " + e.getMessage());
      Logger.logException(e);
      try
      {
        if (conn != null) conn.rollback();
      } catch (SQLException e1) {
        Logger.logException(e1);
        Logger.logError("Rollback of FIDO Thread failed due to: " + e1.getMessage());
      }
      
    }
    finally
    {
      RequestContext.getInstance().getDatabase("secpkidb").closeConnection(conn);
    }
  }
  
  private final void updateMetaData() {
    if (!metaDataUpdateNeeded) {
      return;
    }
    Connection conn = null;
    try {
      conn = RequestContext.getInstance().getDatabase("secpkidb").openConnection();
      conn.setAutoCommit(false);
      FidoSettingsService fidoSettingsService = new FidoSettingsService(RequestContext.getInstance(), null);
      FidoSettings fidoSettings = fidoSettingsService.getSettingsForOrg(OrgDao.getFirstOrgIdOrLoad(RequestContext.getInstance(), conn), conn);
      
      boolean newMetadataDownloaded = false;
      Logger.logTrace("Trying to download FIDO Meta Data");
      try {
        RequestContext ctx = RequestContext.getInstance();
        // The downloaded bytes are parsed and verified before anything is stored. A failure here
        // skips straight to the retry branch below.
        DocumentContent entity = HttpUtils.fetch("https://mds.fidoalliance.org", true, null, 1, Integer.MAX_VALUE, false);
        byte[] tocaBytes = entity.getContent();
        JsonObject toc = FidoMetadataTocParser.parseAndVerify(tocaBytes, false);
        if (tocaBytes != null) {
          fidoSettings.setMetaDataTOC(tocaBytes);
          fidoSettings.setLastUpdate(new java.util.Date());
          Long mdUpdateInterval = fidoSettings.getMdUpdateInterval();
          // An interval of 0 takes the next date from the TOC's nextUpdate field, parsed as
          // yyyy-MM-dd. Any other value schedules the update that many days ahead, so 7 means a
          // week from now. A null interval throws here and also leads to the retry branch.
          if (mdUpdateInterval.longValue() == 0L)
          {
            String nextUpdate = toc.getString("nextUpdate");
            SimpleDateFormat mfdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            fidoSettings.setNextUpdate(mfdf.parse(nextUpdate));
          } else {
            fidoSettings.setNextUpdate(DateUtils.daysFromNow(mdUpdateInterval.intValue()));
          }
          fidoSettingsService.saveSettings(fidoSettings, conn);
          Logger.logTrace("Successfully downloaded FIDO Meta Data");
          newMetadataDownloaded = true;
        }
      } catch (Exception e) {
        Logger.logException(e);
        // A failed download, parse or save schedules the next attempt one day later, while
        // lastUpdate is left unchanged.
        Calendar cal = Calendar.getInstance();
        cal.add(5, 1);
        Logger.logError("Can't download FIDO Meta Data. Setting nextUpdate to " + cal.getTime() + ".");
        fidoSettings.setNextUpdate(cal.getTime());
        fidoSettingsService.saveSettings(fidoSettings, conn);
      }
      // The settings are committed before the TOC reload, so an exception in the reload rolls back
      // only the reload's own work, not the stored metadata.
      conn.commit();
      if (newMetadataDownloaded) {
        // Only a successful download triggers the TOC reload.
        FidoMetadataService.reloadToc(conn);
      }
      conn.commit();

    }
    catch (Exception e)
    {

      Logger.logError("Exception while getting FidoSettings in FIDO Thread: " + e.getMessage());
      Logger.logException(e);
      try
      {
        if (conn != null) conn.rollback();
      } catch (SQLException e1) {
        Logger.logException(e1);
        Logger.logError("Rollback of FIDO Thread failed due to: " + e1.getMessage());
      }
      
    }
    finally
    {
      RequestContext.getInstance().getDatabase("secpkidb").closeConnection(conn);
    }
  }
}
