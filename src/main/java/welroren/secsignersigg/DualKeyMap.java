/*
 * Stores each value under two independent keys in two HashMaps so it can be fetched by either; put
 * overwrites per key, and there is no removal.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

public class DualKeyMap<K1, K2, V>
{
	private Map<K1, V> byFirstKey;
	private Map<K2, V> bySecondKey;

	public DualKeyMap() {
		byFirstKey = new HashMap<>();
		bySecondKey = new HashMap<>();
	}

	public void put(final K1 key1, final K2 key2, final V value) {
		byFirstKey.put(key1, value);
		bySecondKey.put(key2, value);
	}

	public V getByFirstKey(final K1 key) {
		return byFirstKey.get(key);
	}

	public V getBySecondKey(final K2 key) {
		return bySecondKey.get(key);
	}
}
