package welroren.secsignersigg;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import welroren.mobile.portal.bo.SharedAccess;

/**
 * This class manages download grace granted to clients requesting single downloads
 * using a shared link.
 */
public class SharedAccessGraceGranter extends Thread {

  /**
   * One of the two maps holding the granted accesses.
   */
  private Map<SharedAccessKey, SharedAccess> currentGrants = new HashMap<SharedAccessKey, SharedAccess>();
  
  /**
   * The other of the two maps holding the granted accesses.
   */
  private Map<SharedAccessKey, SharedAccess> previousGrants = new HashMap<SharedAccessKey, SharedAccess>();
  
  /**
   * Selects the map to use for recording new grants.
   */
  private boolean useAlternateMap;
  
  /**
   * The constructor
   */
  public SharedAccessGraceGranter() {
    // setting the name of this thread
    setName("SingleDownloadGraceGranter-" + ThreadNameUtil.getThreadName(this));
  }

  
  /**
   * This function grants the provided access parameters.
   *
   * @pre None.
   * @post The access parameters are granted and the access is marked as used.
   *
   * @param accessLink2 The shared download link.
   * @param tag2 An optional tag.
   * @param clientAddress2 The address of the client.
   * @param sharedAccess2 The SharedAccess entry.
   */
  public synchronized void grantAccess(final String accessLink2, 
                                       final String tag2, 
                                       final InetAddress clientAddress2, 
                                       final SharedAccess sharedAccess2) {    
    // A new grant goes into the map that the cleanup thread will not clear next. It therefore
    // survives at least one full sleep interval and at most two.
    if (useAlternateMap) {
      currentGrants.put(new SharedAccessKey(accessLink2, tag2, clientAddress2), sharedAccess2);
    } else {
      previousGrants.put(new SharedAccessKey(accessLink2, tag2, clientAddress2), sharedAccess2);
    }
    // The access is marked as used even when an equal key already held a grant, in which case the
    // old grant is replaced.
    sharedAccess2.setUsed(true);
  }
  

  /**
   * This function finds access granted to a client.
   *
   * @pre None.
   * @post No modification to this instance got invoked.
   *
   * @param accessLink2 The shared download link.
   * @param tag2 An optional tag.
   * @param clientAddress2 The address of the client.
   * @return The access granted the requesting client with the provided parameters or null if not existing.
   */
  public synchronized SharedAccess findAccess(final String accessLink2, final String tag2, final InetAddress clientAddress2) {
    // Looks up both maps, because a grant may be in either one depending on when it was recorded.
    final SharedAccess result = currentGrants.get(new SharedAccessKey(accessLink2, tag2, clientAddress2));

    if (null == result) {
      return previousGrants.get(new SharedAccessKey(accessLink2, tag2, clientAddress2));
    }
    return result;
  }
  
  
  /**
   * The thread removing the entries periodically.
   *
   * @pre None.
   * @post None.
   * 
   * @see java.lang.Thread#run()
   * 
   */
  @Override
  public void run() {
    while (true) {
      try {
        // An interruption is only logged. The cleanup then runs early and the loop continues, so
        // the thread never ends.
        Thread.sleep(3600000); // thread sleeps for one hour
      } catch (final java.lang.InterruptedException exc) {
        Logger.logError("SingleDownloadGraceGranter cleanup thread interrupted during sleep: " + exc.getMessage());
      }
      // removing old entries
      synchronized (SharedAccessGraceGranter.this) {
        // Clears the map that held the older grants, then switches, so the next grants go into the
        // freshly emptied map.
        if (useAlternateMap) {
          previousGrants.clear();
        } else {
          currentGrants.clear();
        }
        // each removal switches to the other map
        useAlternateMap = !useAlternateMap;
      }
      Logger.logInfo("Shared link download access grace list reset. Entries older than an hour have been removed.");
    }
  }

}
