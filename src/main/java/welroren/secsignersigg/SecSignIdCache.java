/*
 * Caches SecSignIDs under two keys, the user id id and the lowercased user name. Lookups by name
 * lowercase their argument, so they ignore case.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.SecSignID;

public class SecSignIdCache extends DualKeyMap<Long, String, SecSignID>
{
	public void cacheSecSignId (SecSignID secSignId)
	{
		// A null id is ignored rather than cached.
		if(secSignId == null) return;
				
		put(secSignId.getUserIdId(), secSignId.getUserName().toLowerCase(), secSignId);
	}
	
	public SecSignID getById (Long id)
	{
		return getByFirstKey(id);
	}

	public SecSignID getByName (String name)
	{
		// A null name throws a NullPointerException.
		return getBySecondKey(name.toLowerCase());
	}
}
