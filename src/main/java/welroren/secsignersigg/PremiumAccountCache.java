package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The cache keeps information if an account is premium. The entries are removed after
 * a lifetime that depends on whether the account is premium or not.
 */
public class PremiumAccountCache implements Runnable {
	
	/** Map from the lower case user aliases to the premium cache entries */
	private HashMap<String, PremiumAccountCacheEntry> entries;
	
	/** The lifetime in seconds of each premium cache entry until it expires */
	private int premiumLifetime;
	
	/** The lifetime in seconds of each non-premium cache entry until it expires */
	private int standardLifetime;

	/**
	 * Constructor. Starts the clean-up thread.
	 * 
	 * @param premiumLifetime The lifetime in seconds of each premium cache entry until it expires
	 * @param standardLifetime The lifetime in seconds of each non-premium cache entry until it expires
	 */
	public PremiumAccountCache(int premiumLifetime, int standardLifetime) {
		
		// Plain HashMap. The synchronized methods guard it, but isEmpty reads it without the lock.
		this.entries = new HashMap<String, PremiumAccountCacheEntry>();
		this.premiumLifetime = premiumLifetime;
		this.standardLifetime = standardLifetime;
		
		Thread thread = new Thread(this);
		thread.setName("ProAccCache-" + ThreadNameUtil.getThreadName(thread));
		// Daemon thread, so the cache does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * @return true when the cache is currently empty
	 */
	public boolean isEmpty() {
		
		return entries.isEmpty();
	}

	/**
	 * Inserts or replaces an entry in the cache that contains information if the account with
	 * the given user alias is a premium account.
	 * 
	 * @param userAlias The user alias
	 * @param premiumAccount True if this account is a premium account
	 */
	public synchronized void put(String userAlias, boolean premiumAccount) {
		
		// Create the entry and basic information from the parameters.
		PremiumAccountCacheEntry entry = new PremiumAccountCacheEntry(premiumAccount);
		
		// Add the entry to the cache.
		entries.put(userAlias.toLowerCase(), entry);
	}
	
	/**
	 * Looks a given user alias up in the cache.
	 * 
	 * @param userAlias The user alias to look for
	 * @return Wrapper for a boolean if this account is premium, or null if it has not been found
	 */
	public synchronized Boolean lookup(String userAlias) {
		
		Boolean result = null;
		
		// The alias is lower-cased the same way as in put; a null alias throws.
		PremiumAccountCacheEntry entry = entries.get(userAlias.toLowerCase());
		if (entry != null)
			result = entry.isPremium();
		
		return result;
	}

	/**
	 * The thread method for removing the expired entries from time to time.
	 */
	@Override
	public void run() {
		
		while (true) {
			try {
				// Expired entries may linger up to about 5 seconds past their lifetime.
				Thread.sleep(5000);	
			} catch (InterruptedException e) {
				Logger.logError("Premium account cache clean-up thread interrupted during sleep: " + e.getMessage());
			}
			removeExpired();
		}
	}

	/**
	 * Deletes all expired cache entries
	 */
	private final synchronized void removeExpired() {
		
		// Calculate the timestamp before which an entry is expired.
		long premiumExpired = System.currentTimeMillis() - premiumLifetime * 1000;
		long standardExpired = System.currentTimeMillis() - standardLifetime * 1000;
		
		// Scan the cache for old entries to be removed.
		Iterator<PremiumAccountCacheEntry> iterator = entries.values().iterator();
		int removed = 0;
		int remaining = 0;
		while (iterator.hasNext()) {
			PremiumAccountCacheEntry entry = iterator.next();
			if (entry.isExpired(premiumExpired, standardExpired)) {
				// Removing through the iterator avoids ConcurrentModificationException, and the
				// lock held here keeps put and lookup out during the scan.
				iterator.remove();
				removed++;
			}
			else
				remaining++;
		}
		
		// Log the cleanup in debug mode.
		if (removed > 0)
			Logger.logTrace("Removed " + removed + " entries from the premium account cache and kept " + remaining + " entries.");
	}
}
