/*
 * Runs as a background thread that every 10 seconds drops entries older than their lifetime from
 * two caches supplied by the caller: PIN authentications and data process permissions. Each pass
 * locks a map by synchronizing on it, so other code that uses the same maps must synchronize on
 * those map objects for the removals to be coordinated with it. Lifetimes are given in seconds and
 * kept in milliseconds, and the thread never ends on its own.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Iterator;

import welroren.pintan.bo.ReqPINAuthentication;

/******************************************************************************************************************/
// Periodically removes expired entries from the PIN authentication cache and the data process permission cache
public class PinAuthCacheCleaner extends Thread
{
  private final HashMap<ReqPINAuthentication,PinAuthCacheEntry> pinAuthCache;
  private final HashMap<PermissionCacheKey,ProcessRecord> rightsCache;
  private long pinAuthLifetime; /* in milliseconds */
  private long rightsLifetime;
  /**
   * An entry can outlive its lifetime by up to this period, because expiry is checked only once
   * per pass.
   */
  private long cleanupPeriod = 10000;  /* in milliseconds = 10 seconds */
/*****************************************************************************************************************/
  public PinAuthCacheCleaner (HashMap<ReqPINAuthentication,PinAuthCacheEntry> pinAuthCache,
          long pinAuthLifetime,
          HashMap<PermissionCacheKey,ProcessRecord> rightsCache,
          long rightsLifetime)
  {
    super();
    this.pinAuthCache = pinAuthCache;
    // Seconds are converted to milliseconds; for example, 300 becomes 300000.
    this.pinAuthLifetime = pinAuthLifetime * 1000;
    this.rightsCache = rightsCache;
    this.rightsLifetime = rightsLifetime * 1000;
    //
    setName ("PinAuthCacheCleanupd-" + ThreadNameUtil.getThreadName (this));
  } // PinAuthCacheCleaner
/*****************************************************************************************************************/
  @Override
  public void run()
  {
    Logger.logTrace ("Cleanup thread for PIN authentication cache starts. Lifetime for authentication = " + this.pinAuthLifetime +
      " ms. Lifetime for data process rights = " + this.rightsLifetime + " ms.");
    // The loop has no exit; an interrupt during the sleep is logged, and the next pass runs at
    // once.
    while (true)
    {
      try
      {
        Thread.sleep (this.cleanupPeriod);
      }
      catch (Exception E)
      {
        Logger.logWarning ("PIN authentication and data process permission cache cleanup thread interrupted.");
      }
      // A null map is skipped, so either cache can be left out.
      if (null != this.pinAuthCache)
      {
        synchronized (this.pinAuthCache)
        {
          int removed = 0;
          long current = System.currentTimeMillis();
          Iterator<PinAuthCacheEntry> container = this.pinAuthCache.values().iterator();
          // remove all expired entries
          while (container.hasNext())
          {
            PinAuthCacheEntry entry = container.next();
            // An entry expires only when its age is strictly above the lifetime: with 300000 ms,
            // an entry created 300001 ms ago is removed, while one 300000 ms old stays. Removal
            // goes through the values iterator, which deletes the map entry without a
            // ConcurrentModificationException.
            if (current - entry.getCreated().getTime() > this.pinAuthLifetime)
            {
              container.remove();
              removed++;
            }
          } // while
          if (0 < removed)
          {
            Logger.logTrace ("Removed " + removed + " PIN authentication entries from cache. " + this.pinAuthCache.size() + " remained in cache.");
          }
        } // synchronized (this.pinAuthCache)
      } // if (null != this.pinAuthCache)
      //
      if (null != this.rightsCache)
      {
        synchronized (this.rightsCache)
        {
          int removed = 0;
          long current = System.currentTimeMillis();
          Iterator<ProcessRecord> container = this.rightsCache.values().iterator();
          // remove all expired entries
          while (container.hasNext())
          {
            ProcessRecord entry = container.next();
            // The same rule applies here, using the rights lifetime and the record's creation
            // time.
            if (current - entry.getCreatedAt().getTime() > this.rightsLifetime)
            {
              container.remove();
              removed++;
            }
          } // while
          if (0 < removed)
          {
            Logger.logTrace ("Removed " + removed + " data process permission entries from cache. " + this.rightsCache.size() + " remained in cache.");
          }
        } // synchronized (this.rightsCache)
      } // if (null != this.rightsCache)
    } // while (true)
  } // run
/*****************************************************************************************************************/
} // PinAuthCacheCleaner
