/*
 * Maps a requested type to a single instance; registering the same type again replaces the earlier
 * instance.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

public class InstanceRegistry<T> {

	Map<Class<T>, T> instances = new HashMap<>();
	
	public void register(Class<T> type, T t) {
		instances.put(type, t);
	}
	
	public T get(Class<T> type) {
		return instances.get(type);
	}
	
	
}
