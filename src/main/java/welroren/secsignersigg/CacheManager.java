/*
 * Hands out typed caches from three kinds of registry, all keyed by the requester's class name: a
 * global one shared by all threads, named scopes (used per session via its identifier), and a
 * per-thread map. The getOrCreate paths resolve a CacheRegistry with computeIfAbsent and ask it
 * for the cache of the given key and value classes. They supply a factory for ConcurrentCache,
 * NamedCache or MapCache depending on the tier. Plain lookups return null or throw CacheException
 * instead of creating. One eagerly created instance holds all state.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class CacheManager
{
	private static CacheManager instance = new CacheManager();

	private final ConcurrentMap<String, CacheRegistry> registrations;
	/**
	 * Scope name to a concurrent map of requester class name to registry; a scope exists from its
	 * first getOrCreateNamedCache until clearScope removes it.
	 */
	private final ConcurrentMap<String, Map<String, CacheRegistry>> scopedRegistrations;
	/**
	 * Each thread gets its own HashMap, so this tier stays confined to one thread and needs no
	 * concurrent map.
	 */
	private final ThreadLocal<Map<String, CacheRegistry>> threadRegistrations;

	private CacheManager()
	{
		scopedRegistrations = new ConcurrentHashMap<>();
		registrations = new ConcurrentHashMap<>();
		threadRegistrations = ThreadLocal.withInitial(HashMap::new);
	}

	/**
	 * Gets the single instance of CacheManager.
	 *
	 * @return single instance of CacheManager
	 */
	public static CacheManager getInstance()
	{
		return instance;
	}

	private final <R> CacheRegistry getOrCreateRegistration(final Map<String, CacheRegistry> map, @NotNull final Class<R> requester)
	{
		// On a ConcurrentHashMap, computeIfAbsent keeps concurrent first accesses from creating
		// two registries for one requester.
		return map.computeIfAbsent(CacheKeys.getKey(requester), (String k) -> new CacheRegistry());
	}

	@NotNull
	private final <R, K, V> Cache<K, V> getOrCreateCache(final Map<String, CacheRegistry> map, @NotNull final Class<R> requester, @NotNull final Class<K> keyClass, @NotNull final Class<V> valueClass, @NotNull final Supplier<Cache<K, V>> supplier)
	{
		final CacheRegistry registry = getOrCreateRegistration(map, requester);

		return registry.getOrCreate(keyClass, valueClass, supplier);
	}

	private final <R> CacheRegistry findRegistration(final Map<String, CacheRegistry> map, @NotNull final Class<R> requester)
	{
		return map.get(CacheKeys.getKey(requester));
	}

	@NotNull
	public <R, K, V> Cache<K, V> getOrCreateThreadCache(@NotNull final Class<R> requester, final @NotNull Class<K> keyClass, final @NotNull Class<V> valueClass)
	{
		return getOrCreateCache(threadRegistrations.get(), requester, keyClass, valueClass, () -> new MapCache<>(keyClass, valueClass));
	}

	/**
	 * Clear thread caches.
	 */
	public void clearThreadCaches()
	{
		// Drops only the calling thread's registries; the next getOrCreateThreadCache on this
		// thread builds fresh ones, and other threads are untouched.
		threadRegistrations.get().clear();
	}

	/**
	 * The cache is valid for the current thread only.
	 *
	 * @param <R> the generic type
	 * @param <K> the generic type
	 * @param <V> the generic type
	 * @param requester the requester
	 * @param keyClass the key class
	 * @param valueClass the value class
	 * @return the thread cache
	 */
	@NotNull
	public <R, K, V> Cache<K, V> getThreadCache(@NotNull final Class<R> requester, final @NotNull Class<K> keyClass, final @NotNull Class<V> valueClass)
	{
		return getOrCreateThreadCache(requester, keyClass, valueClass);
	}

	@NotNull
	public <R, K, V> Cache<K, V> getOrCreateForObject(@NotNull final ServerSession session, @NotNull final Class<K> keyClass, @NotNull final Class<V> valueClass)
	{
		// The session's identifier names the scope and its runtime class is the requester.
		// removeForObject and findForObject use the same pair, so all three reach the same
		// registry.
		return getOrCreateNamedCache(session.getClass(), session.getIdentifier(), keyClass, valueClass);
	}

	@NotNull
	public <R, K, V> Cache<K, V> getOrCreateNamedCache(@NotNull final Class<R> requester, @NotNull final String name, @NotNull final Class<K> keyClass, @NotNull final Class<V> valueClass)
	{
		final Map<String, CacheRegistry> scope = this.getOrCreateScope(name);

		return getOrCreateCache(scope, requester, keyClass, valueClass, () -> new NamedCache<>(name, keyClass, valueClass));
	}

	private final Map<String, CacheRegistry> getOrCreateScope(@NotNull final String name)
	{
		return scopedRegistrations.computeIfAbsent(name, (String k) -> new ConcurrentHashMap<>());
	}

	public void clearScope(final String name)
	{
		// Unknown scope names are a no-op.
		if(!scopedRegistrations.containsKey(name)) {
			return;
		}

		// Each registry's clearAll runs before the scope map is emptied and removed.
		for (final CacheRegistry cr : scopedRegistrations.get(name).values()) {
			cr.clearAll();
		}

		scopedRegistrations.get(name).clear();
		scopedRegistrations.remove(name);
	}

	public <R, K, V> void removeForObject(@NotNull final ServerSession session, @NotNull final Class<K> keyClass, @NotNull final Class<V> valueClass)
	{
		removeCacheEntry(session.getIdentifier(), session.getClass(), keyClass, valueClass);
	}

	public <R, K, V> void removeCacheEntry(@NotNull final String scope, @NotNull final Class<R> requester, @NotNull final Class<K> keyClass, @NotNull final Class<V> valueClass)
	{
		if(!scopedRegistrations.containsKey(scope)) {
			return;
		}

		// A missing scope or requester registry is a silent no-op; otherwise the registry's clear
		// handles the key and value class pair.
		final CacheRegistry registry = findRegistration(scopedRegistrations.get(scope), requester);

		if (registry == null) {
			return;
		}

		registry.clear(keyClass, valueClass);
	}

	@NotNull
	public <R, K, V> Cache<K, V> getOrCreateGlobalCache(@NotNull final Class<R> requester, @NotNull final Class<K> keyClass, @NotNull final Class<V> valueClass)
	{
		return getOrCreateCache(registrations, requester, keyClass, valueClass, () -> new ConcurrentCache<>(keyClass, valueClass));
	}

	/**
	 * Looks only in the global tier and needs exactly one cache registered for the requester,
	 * since no key or value class is given to choose between several. Zero caches, or more than
	 * one, throws CacheException.
	 */
	public <R, K, V> Cache<K, V> getCache(@NotNull final Class<R> requester)
	{
		final CacheRegistry registry = this.findRegistration(registrations, requester);

		if (registry == null || registry.isEmpty()) {
			throw new CacheException("Did not find any cache for registree '" + requester + "'. A cache must be registered first or access with getOrCreate.");
		}
		if (registry.size() != 1) {
			throw new CacheException("Found more than one registered caches for registree '" + requester + "'. They key and values classes must be specified in order to access the cache.");
		}

		return registry.first();
	}

	/**
	 * Pure lookup: returns null when the session's scope or its class's registry is absent, and
	 * creates neither.
	 */
	public <K, V> Cache<K, V> findForObject(@NotNull final ServerSession session, @NotNull final Class<K> keyClass, @NotNull final Class<V> valueClass)
	{
		final Map<String, CacheRegistry> scope = this.scopedRegistrations.get(session.getIdentifier());

		if (scope == null) {
			return null;
		}

		final CacheRegistry registry = findRegistration(scope, session.getClass());

		if (registry == null) {
			return null;
		}

		return registry.get(keyClass, valueClass);
	}

	@NotNull
	public <R, K> Cache<Class<? extends K>, K> getOrCreateInverseCache(@NotNull final Class<R> clazz, @NotNull final Class<K> objectClass)
	{
		final Class<Class<? extends K>> key = (Class<Class<? extends K>>) objectClass.getClass();
		return this.getOrCreateCache(registrations, clazz, key, objectClass, () -> new ConcurrentCache<>(key, objectClass));
	}

	static final class CacheKeys
	{
		/**
		 * Registries are keyed by the fully qualified class name, for example
		 * welroren.secsignersigg.MapCache.
		 */
		public static <R> String getKey(final Class<R> requester)
		{
			return requester.getName();
		}

		public static <K, V> String getPairKey(final Class<K> keyClass, final Class<V> valueClass)
		{
			return keyClass.getName() + "::" + valueClass.getName();
		}
	}

}
