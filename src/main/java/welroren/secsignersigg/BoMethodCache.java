package welroren.secsignersigg;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches, per business-object class, its public getters and setters keyed by the lower-case
 * attribute name: "getName" and "isActive" give "name" and "active", "setName" gives "name".
 */
public final class BoMethodCache {

	private static final Map<Class<?>, Map<String, Method>> getters = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Map<String, Method>> setters = new ConcurrentHashMap<>();

	private BoMethodCache() {
	}

	/**
	 * @return the getters without parameters of the object's class
	 */
	public static Map<String, Method> getGetters(Object bo) {
		// Each class is scanned at most once, and the unmodifiable maps can be shared between
		// threads.
		return getters.computeIfAbsent(bo.getClass(), c -> collect(c, true));
	}

	/**
	 * @return the setters with one parameter of the object's class
	 */
	public static Map<String, Method> getSetters(Object bo) {
		return setters.computeIfAbsent(bo.getClass(), c -> collect(c, false));
	}

	private static Map<String, Method> collect(Class<?> c, boolean get) {
		Map<String, Method> map = new HashMap<>();
		// getMethods gives public methods only, inherited ones included, in no particular order.
		for (Method m : c.getMethods()) {
			if (Modifier.isStatic(m.getModifiers()))
				continue;
			String n = m.getName();
			String attribute = null;
			// The "is" prefix is taken for any non-void return type, not only boolean.
			if (get && m.getParameterCount() == 0 && m.getReturnType() != void.class) {
				if (n.startsWith("get") && n.length() > 3)
					attribute = n.substring(3);
				else if (n.startsWith("is") && n.length() > 2)
					attribute = n.substring(2);
			} else if (!get && m.getParameterCount() == 1 && n.startsWith("set") && n.length() > 3) {
				attribute = n.substring(3);
			}
			if (attribute == null)
				continue;
			// A covariant or overloaded form must not replace the most specific one found first.
			Method old = map.putIfAbsent(attribute.toLowerCase(), m);
			// A bridge method found first gives way to the later method of the same name.
			if (old != null && old.isBridge())
				map.put(attribute.toLowerCase(), m);
		}
		return Collections.unmodifiableMap(map);
	}
}
