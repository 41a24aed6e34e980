package welroren.secsignersigg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * An Cache backed by a ConcurrentHashMap. That store rejects null keys and values.
 */
public class ConcurrentCache<K, V> extends Cache<K, V> {
    ConcurrentCache(@NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
        super(keyClass, valueClass);
    }

    @Override
    protected Map<K, Cache.Entry<V>> createStore() {
        return new ConcurrentHashMap<>();
    }
}
