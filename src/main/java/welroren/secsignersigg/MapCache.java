/*
 * Cache whose backing store is a ThreadLocalMap; CacheManager creates it for the per-thread cache
 * tier.
 */
package welroren.secsignersigg;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class MapCache<K,V> extends Cache<K,V>
{

	MapCache(@NotNull final Class<K> keyClass, @NotNull final Class<V> valueClass)
	{
		super(keyClass, valueClass);
	}

	@Override
	protected Map<K, Cache.Entry<V>> createStore()
	{
		return new ThreadLocalMap<>();
	}
}
