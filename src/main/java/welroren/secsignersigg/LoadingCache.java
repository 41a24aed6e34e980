package welroren.secsignersigg;

import java.util.function.Function;

/**
 * Cache that loads a missing value with the function given at construction.
 */
public class LoadingCache<V> extends Cache<Object, V> {

    private final Function<Object, ? extends V> loader;

    /**
     * The loader runs for keys that are absent from the cache.
     */
    public LoadingCache(Function<Object, ? extends V> loader) {
        this.loader = loader;
    }

    /**
     * @return The cached value, loaded and cached first if it is absent.
     */
    @Override
    public V get(Object key) {
        // Delegates to computeIfAbsent with the loader.
        return computeIfAbsent(key, loader);
    }
}
