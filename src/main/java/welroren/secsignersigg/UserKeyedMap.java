/*
 * A map keyed by a username and organization id pair, stored as a single string key so that
 * lookups ignore the case of the username.
 */
package welroren.secsignersigg;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class UserKeyedMap <T>
{
	private final Map <String, T> entries = new HashMap <String, T> ();

	public T get(String username, Long orgId)
	{
		return entries.get(buildKey(username, orgId));
	}
	
	public T remove(String username, Long orgId)
	{
		return entries.remove(buildKey(username, orgId));
	}
	
	public void put(String username, Long orgId, T value)
	{
		entries.put(buildKey(username, orgId), value);
	}
	
	/**
	 * Joins the lowercased username and the id with a space, so ("User", 42L) gives "user 42"; a
	 * null part throws IllegalArgumentException for get, put and remove alike.
	 */
	private static String buildKey(String username, Long orgId)
	{
		if (username == null) {
			throw new IllegalArgumentException("Can't get object from map because Acme ID username is null");
		}
		if (orgId == null) {
			throw new IllegalArgumentException("Can't get object from map because Acme ID orgId is null");
		}
		return username.toLowerCase() + " " + orgId;
		
	}
	
	/**
	 * Returns the backing HashMap's live view of its values.
	 */
	public Collection <T> values()
	{
		return entries.values();
	}
	
	/**
	 * Returns the number of elements in the map.
	 * 
	 * @return The number of elements in the map.
	 */
	public int size()
	{
		return entries.size();
	}
}
