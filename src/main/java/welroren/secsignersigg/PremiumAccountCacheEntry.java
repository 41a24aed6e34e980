package welroren.secsignersigg;

/**
 * Stores the premium flag of an account together with the creation time of the entry
 */
public class PremiumAccountCacheEntry {

	/** Timestamp in milliseconds when this entry has been created, for cache lifetime checking */
	private long timestamp;
	
	/** Is this is premium account or not */
	private boolean premium;

	/**
	 * Constructor for the single fields
	 * 
	 * @param premium The premium flag of the account
	 */
	public PremiumAccountCacheEntry(boolean premium) {
		
		this.premium = premium;
		// The lifetime counts from when the entry was created, not from its last lookup; put
		// replaces the entry and so restarts it.
		this.timestamp = System.currentTimeMillis();
	}

	/**
	 * @return The premium flag of the account
	 */
	public boolean isPremium() {
		return premium;
	}
	
	/**
	 * Checks if this cache entry has expired for a given timestamp.
	 * 
	 * @param premiumExpired The timestamp for premium accounts before which the cached info is expired
	 * @param standardExpired The timestamp for non-premium accounts before which the cached info is expired
	 * @return True when this cache entry has been expired already
	 */
	public boolean isExpired(long premiumExpired, long standardExpired) { 

		// Each entry uses the cutoff for its own class. An entry stamped exactly at the cutoff is
		// not yet expired.
		return (timestamp < (premium ? premiumExpired : standardExpired));
	}
}
