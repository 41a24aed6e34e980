package welroren.secsignersigg;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LinkedHashMap with optional limits on its size and on the length of its
 * string keys.
 * 
 * @param <K> key type
 * @param <V> value type
 */
public final class BoundedLinkedMap<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 7368887428079574714L;
	
	// -------------------------------------------------------------------------
	// class fields.
	private final int maxKeyLength, maxSize;
	
	// -------------------------------------------------------------------------
	// constructors.
	
	public BoundedLinkedMap()
	{
		this(-1, -1);
	}
	
	/**
	 * A maxSize or maxKeyLength of zero or less turns that limit off; the initial capacity falls
	 * back to 16.
	 */
	public BoundedLinkedMap(int maxSize, int maxKeyLength )
	{
		super( maxSize > 0 ? maxSize : 16 );
		this.maxSize = maxSize;
		this.maxKeyLength = maxKeyLength;
	}

	// -------------------------------------------------------------------------
	// helpful methods.
	
	private final void validateKey(final K key)
	{
		// With a key length limit set, every key must be a String; null keys are then rejected.
		if( maxKeyLength > 0 )
		{
			if( !(key instanceof String) )
				throw new IllegalArgumentException("The key must be an instance of java.lang.String");
			final int l = ((String) key).length();
			if( l > maxKeyLength )
				throw new IllegalArgumentException(
					"The string key exceeds a maximal length of "+maxKeyLength+
					" with an actual length of "+l+" characters: "+((String) key).substring(0, maxKeyLength/2)+"...");
		}
		// A key already held is replaced without growing the map, so only a new key is refused by
		// a full map. With maxSize 3 and 3 entries, a put of a fourth key throws.
		if( maxSize > 0 && maxSize <= this.size() && !this.containsKey(key) )
		{
			throw new IllegalArgumentException(
				"The size of hashmap exceeds the definied maximal allowed size of "+maxSize+".");
		}
	}

	// -------------------------------------------------------------------------
	// override operations.
	
	@Override
	public V put(final K key, final V value)
	{
		validateKey(key);
		return super.put(key, value);
	}
	
	@Override
	public void putAll(final Map<? extends K, ? extends V> map)
	{
		// An empty map is accepted without any checks.
		if( map.isEmpty() )
		{
			return;
		}
		
		if( maxKeyLength > 0 )
		{
			for( final K key : map.keySet() )
			{
				if( !(key instanceof String) )
					throw new IllegalArgumentException("The key must be an instance of java.lang.String");
				final int l = ((String) key).length();
				if( l > maxKeyLength )
					throw new IllegalArgumentException(
						"The string key exceeds a maximal length of "+maxKeyLength+
						" with an actual length of "+l+" characters: "+((String) key).substring(0, maxKeyLength/2)+"...");
			}
		}
		
		// Overlapping keys are counted twice, so a merge that would not grow the map can still be
		// refused. The map must stay below maxSize, e.g. maxSize 5 with 2 present allows at most 2
		// new keys.
		if( maxSize > 0 && maxSize <= this.size()+map.size() )
		{
			throw new IllegalArgumentException(
				"The size of hashmap exceeds the definied maximal allowed size of "+maxSize+".");
		}
		
		super.putAll(map);
	}
}
