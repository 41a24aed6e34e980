/*
 * Background thread that keeps evicting stale entries from two maps, then sleeps sleepInterval
 * milliseconds and starts again, with no exit. Challenge entries expire challengeTtl after they
 * were created. Cookie sessions expire cookieTtl after their last access. Removal goes through
 * each map's own iterator, so entries are taken out of the backing maps themselves, not out of
 * copies.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

class CacheCleaner extends Thread
{
  private Map<String, ChallengeCacheEntry> challengeCache;

  private long sleepInterval;

  private long challengeTtl;

  private Map<ByteKey, CookieSession> sessionCookies;

  private long cookieTtl;

  
  @Override
  public void run()
  {
    while (true)
    {
      long now = System.currentTimeMillis();
      for (Iterator<ChallengeCacheEntry> i = challengeCache.values().iterator(); i.hasNext();)
      {
        ChallengeCacheEntry entry = i.next();
        if (null != entry)
        {
          long age = now - entry.getCreatedAt();
          // Age counts from creation, so lookups never extend a challenge's life; e.g. a ttl of
          // 60000 and an age of 60001 removes the entry.
          if (age > challengeTtl)
          {
            Logger.logInfo("Removing the challenge from cache. It was not used in time.");
            i.remove();
          }
        }
      }

      long now2 = System.currentTimeMillis();
      Iterator<ByteKey> i = sessionCookies.keySet().iterator();
      while (i.hasNext())
      {
        ByteKey k = i.next();
        CookieSession e = sessionCookies.get(k);
        if (null != e)
        {
          long age = now2 - e.getLastAccess();
          // CookieSession.getValue refreshes lastAccess, so only sessions nobody has read for more
          // than cookieTtl milliseconds are removed here.
          if (age > this.cookieTtl)
          {
            String shortendKey = new String(k.getBytes(), StandardCharsets.UTF_8);
            Logger.logTrace("Removing cookie session ID from SecRouter cache: " + shortendKey);
            i.remove();
          }
        }
      }

      try
      {
        sleep(sleepInterval);
      }
      catch (InterruptedException e)
      { 
        // Ignored; the cleanup loop simply continues.
      }
    }
  }


}
