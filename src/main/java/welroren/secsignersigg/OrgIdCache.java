package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.function.Function;

/**
 * A HashMap keyed by org ID that also tracks the smallest key ever added through put().
 */
public class OrgIdCache<T> extends HashMap<Long, T>{
	
	private static final long serialVersionUID = 7795692462291677280L;
	
	/** the minimum orgId in the cache.
	 */
	private Long minOrgId;
	
	/** returns minimum org id that is in this cache.
	 * 
	 * @return min orgId that is mapped in this cache, or null if the cache is empty
	 */
	public Long getMinOrgId() {
		return minOrgId;
	}
	
	/**
	 * Lookup context for given org id
	 * 
	 * @param orgId Org id to look for
	 * 
	 * @return the org context if found or null if the org id is not known.
	 */
	public T get(Long orgId) {
		return super.get(orgId);
	}
	
	/**
	 * Lookup context for given org id and compute if absent.
	 * 
	 * @param orgId Org id to look for
	 * @param factory function computing the context if it is absent
	 * 
	 * @return the existing or newly computed org context
	 */
	public T getOrCompute(Long orgId, Function<Long, ? extends T> factory) {
		// computeIfAbsent does not go through put(), so entries added here do not update minOrgId.
		return super.computeIfAbsent(orgId, factory);
	}
	
	/**
	 * Returns if this org id maps to an entry in this org id cache object.
	 * 
	 * @param orgId Org id to check for
	 * 
	 * @return true if given org is mapped in this cache, false if it is not
	 */
	public boolean containsOrgId(Long orgId) {
		return super.containsKey(orgId);
	}
	
	/**
	 * adds a new context under a given org id
	 * 
	 * @param orgId the org id to add the org context for (may not be null)
	 * @param context the org context to add.
	 * 
	 * @return null if orgId was not yet mapped or old value if this org id was previously mapped to a different context.
	 */
	@Override
	public T put(Long orgId, T context) {
		// A null key is rejected because the minimum comparison below would fail when unboxing it.
		Objects.requireNonNull(orgId, "Cannot add orgId to orgId object cache map. OrgId is null.");
		
		// keep the minimum org id: check if this key is smaller than the current minimum orgId (if any)
		if(minOrgId == null) {
			minOrgId = orgId;
		}
		else {
			// Unboxes both values; the comparison is by numeric value, not by reference.
			if(orgId < minOrgId) {
				minOrgId = orgId;
			}
		}
		
		// Replacing an existing key still runs the minimum check, which has no effect because the
		// key is already counted.
		return super.put(orgId, context);
	}
	
	/**
	 * returns an iterator over all org ids known in this object cache map
	 * 
	 * @return iterator over all stored org ids in this map
	 */
	public Iterator<Long> orgIdIterator() {
		return this.keySet().iterator();
	}
}
