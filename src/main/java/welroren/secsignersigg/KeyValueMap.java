package welroren.secsignersigg;

/**
 * Cache of key/value pairs.
 *
 * @see	welroren.secsignersigg.Cache
 */
public class KeyValueMap<K,V> extends Cache<K,V> {
}
