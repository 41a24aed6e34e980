package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Cache of key/value pairs. An entry may have a time to live, after which it counts as absent.
 * Subclasses choose the store, for example a concurrent or a per-thread map.
 */
public class Cache<K, V> {

    /**
     * A cached value with the time it expires, 0 for never.
     */
    public static class Entry<V> {
        private final V value;
        private final long expiresAt;

        Entry(V value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }

        public V getValue() {
            return value;
        }

        boolean isExpired() {
            // Expiry is checked only when an entry is read; nothing removes entries in the
            // background.
            return expiresAt != 0 && System.currentTimeMillis() >= expiresAt;
        }
    }

    protected final Map<K, Entry<V>> entries;

    public Cache() {
        // Called from the constructor, so an override runs before the subclass's own fields are
        // initialised and must not use them.
        this.entries = createStore();
    }

    /**
     * The class arguments are not used.
     */
    public Cache(@NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
        this();
    }

    /**
     * @return The map that holds the entries; a plain HashMap unless a subclass needs another.
     */
    protected Map<K, Entry<V>> createStore() {
        return new HashMap<>();
    }

    /**
     * Joins the parts with dots, for example "userMemberGroups.azure.alice".
     */
    public static String buildCacheKey(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            // Parts are not escaped, so ("a.b", "c") and ("a", "b.c") both give "a.b.c"; a null
            // part is written as "null".
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Expired entries are removed only here, so size and isEmpty count them until they are looked
     * up.
     */
    private Entry<V> liveEntry(Object key) {
        Entry<V> entry = entries.get(key);
        if (entry != null && entry.isExpired()) {
            entries.remove(key);
            return null;
        }
        return entry;
    }

    /**
     * @return The cached value, or {@code null} if there is none or it has expired.
     */
    public V get(Object key) {
        Entry<V> entry = liveEntry(key);
        return entry == null ? null : entry.getValue();
    }

    /**
     * @return The cached value, which may be {@code null}, or an empty optional if there is none.
     */
    public Optional<V> lookup(Object key) {
        Entry<V> entry = liveEntry(key);
        return entry == null ? Optional.empty() : Optional.ofNullable(entry.getValue());
    }

    public boolean containsKey(Object key) {
        return liveEntry(key) != null;
    }

    /**
     * Stores the value without expiry.
     * @return The stored value.
     */
    public V put(K key, V value) {
        return put(key, value, 0);
    }

    /**
     * Stores the value for the given time.
     * @param timeToLiveMillis time until the entry expires, 0 for never
     * @return The stored value.
     */
    public V put(K key, V value, long timeToLiveMillis) {
        // A time to live of 0 or less never expires; 500 ms stored at time 1000 expires at 1500.
        entries.put(key, new Entry<>(value, timeToLiveMillis > 0 ? System.currentTimeMillis() + timeToLiveMillis : 0));
        return value;
    }

    /**
     * @return The cached value, or the value of the function, which is then cached.
     */
    public V computeIfAbsent(K key, Function<? super K, ? extends V> function) {
        Entry<V> entry = liveEntry(key);
        // A null result is cached as well: get then returns null while containsKey is true, and
        // lookup tells the two apart.
        return entry != null ? entry.getValue() : put(key, function.apply(key));
    }

    /**
     * @return The cached value, or the value of the supplier, which is then cached.
     */
    public V getOrCompute(K key, Supplier<? extends V> supplier) {
        return computeIfAbsent(key, k -> supplier.get());
    }

    public V remove(Object key) {
        Entry<V> entry = entries.remove(key);
        return entry == null ? null : entry.getValue();
    }

    /**
     * Includes expired entries that have not been read since they expired.
     */
    public int size() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public void clear() {
        entries.clear();
    }
}
