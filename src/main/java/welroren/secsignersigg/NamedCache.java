/*
 * A Cache that keeps a name and stores entries in a ConcurrentHashMap. Its clear first empties, in
 * place, every entry value that is a Map or Collection, then clears the cache itself.
 */
package welroren.secsignersigg;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * An Cache with a name and a concurrent store.
 */
public class NamedCache<K, V> extends Cache<K, V> {
    private String name;

    NamedCache(@NotNull String name, @NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
        super(keyClass, valueClass);
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Map<K, Cache.Entry<V>> createStore() {
        return new ConcurrentHashMap<>();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void clear() {
        // Emptying values in place also affects any other holder of the same Map or Collection
        // object.
        for (Cache.Entry entry : entries.values()) {
            if (entry == null) continue;
            if (entry.getValue() instanceof Map) {
                ((Map<?, ?>) entry.getValue()).clear();
            } else if (entry.getValue() instanceof Collection<?>) {
                ((Collection<?>) entry.getValue()).clear();
            }
        }
        super.clear();
    }
}
