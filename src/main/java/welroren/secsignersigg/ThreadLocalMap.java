/*
 * A Map where each thread sees its own HashMap, made on that thread's first access. Every
 * operation forwards to the calling thread's map, so entries written by one thread are invisible
 * to others and no locking is needed. Views from keySet, values and entrySet belong to the thread
 * that asked for them.
 */
package welroren.secsignersigg;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ThreadLocalMap<K, V> implements Map<K, V> {
    private ThreadLocal<Map<K, V>> threadMap = ThreadLocal.withInitial(HashMap::new);

    /**
     * The ThreadLocal creates the HashMap lazily, so even size() on a new thread allocates an
     * empty map.
     */
    private final Map<K, V> current() {return threadMap.get();}

    @Override
    public int size() {return current().size();}

    @Override
    public boolean isEmpty() {return current().isEmpty();}

    @Override
    public boolean containsKey(Object key) {return current().containsKey(key);}

    @Override
    public boolean containsValue(Object value) {return current().containsValue(value);}

    @Override
    public V get(Object key) {return current().get(key);}

    @Override
    public V put(K key, V value) {return current().put(key, value);}

    @Override
    public V remove(Object key) {return current().remove(key);}

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {current().putAll(m);}

    @Override
    public void clear() {current().clear();}

    @Override
    public Set<K> keySet() {return current().keySet();}

    @Override
    public Collection<V> values() {return current().values();}

    @Override
    public Set<Entry<K, V>> entrySet() {return current().entrySet();}
}
