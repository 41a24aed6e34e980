package welroren.secsignersigg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Holds one Cache per key/value class pair. The global and scoped registries are shared by the
 * threads, so the map is a ConcurrentHashMap and a pair gets one cache even when threads race.
 */
class CacheRegistry {
	protected Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

	protected <K, V> String keyOf(Class<K> keyType, Class<V> valueType) {
		return CacheManager.CacheKeys.getPairKey(keyType, valueType);
	}

	/**
	 * The unchecked cast holds only as long as the same class pair is always registered with a
	 * matching map type.
	 */
	@SuppressWarnings("unchecked")
	@NotNull
	public <K, V> Cache<K, V> getOrCreate(@NotNull Class<K> keyTypeClass,
			@NotNull Class<V> valueTypeClass,
			Supplier<Cache<K, V>> mapCreator) {
		return (Cache<K, V>) caches.computeIfAbsent(
				keyOf(keyTypeClass, valueTypeClass), key -> mapCreator.get());
	}

	@SuppressWarnings("unchecked")
	public <K, V> Cache<K, V> get(@NotNull Class<K> keyTypeClass,
			@NotNull Class<V> valueTypeClass) {
		return (Cache<K, V>) caches.get(keyOf(keyTypeClass,
				valueTypeClass));
	}

	/**
	 * Clears each map before dropping it, so anyone still holding a reference sees an empty map.
	 */
	public void clearAll() {
		caches.values().forEach(Cache::clear);
		caches.clear();
	}

	public <K, V> void clear(Class<K> keyTypeClass, Class<V> valueTypeClass) {
		final Cache<K, V> cache = get(keyTypeClass, valueTypeClass);
		if (cache != null) {
			cache.clear();
		}
	}

	public boolean isEmpty() {
		return caches.isEmpty();
	}

	public int size() {
		return caches.size();
	}

	@SuppressWarnings("unchecked")
	public <K, V> Cache<K, V> first() {
		return (Cache<K, V>) CollectionUtils
				.first(caches.values());
	}
}
