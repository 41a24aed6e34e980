/*
 * Finds the public instance getter and setter methods of an object's class by reflection and
 * caches them per class name, keyed by a lowercased property name. The public methods delegate to
 * cachedMethods. It calls findGetters or findSetters only the first time a class name is seen,
 * then stores the result, wrapped as unmodifiable, in one of two static caches. Getters and
 * setters need separate caches because both are keyed by the same class name.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public final class BeanAccessors {
    /**
     * Maps a fully qualified class name to that class's setters, keyed by lowercased property
     * name.
     */
    private static final Map<String, Map<String, java.lang.reflect.Method>> setterCache = new HashMap<>();
    private static final Map<String, Map<String, java.lang.reflect.Method>> getterCache = new HashMap<>();

    /**
     * Keys get/has methods with no parameters by the text after their three-letter prefix, and
     * is-methods by the text after two letters, lowercased: getUserName and hasUserName both
     * become "username", isActive becomes "active". Because getMethods includes inherited public
     * methods, Object.getClass yields the key "class". When two methods map to one key, the later
     * one in getMethods order replaces the earlier.
     */
    private static Map<String, java.lang.reflect.Method> findGetters(Object obj) {
        Map<String, java.lang.reflect.Method> ret = new LinkedHashMap<>();
        java.lang.reflect.Method[] methods = obj.getClass().getMethods();
        for (java.lang.reflect.Method method : methods) {
            if (java.lang.reflect.Modifier.isStatic(method.getModifiers())) {
                continue;
            }

            if ((method.getName().startsWith("get") || method.getName().startsWith("has")) && method.getParameterCount() == 0) {
                ret.put(method.getName().substring(3).toLowerCase(), method);
                method.setAccessible(true);
            } else if (method.getName().startsWith("is") && method.getParameterCount() == 0) {
                ret.put(method.getName().substring(2).toLowerCase(), method);
                method.setAccessible(true);
            }
        }
        return ret;
    }

    private static Map<String, java.lang.reflect.Method> findSetters(Object obj) {
        Map<String, java.lang.reflect.Method> ret = new LinkedHashMap<>();
        java.lang.reflect.Method[] methods = obj.getClass().getMethods();
        for (java.lang.reflect.Method method : methods) {
            if (java.lang.reflect.Modifier.isStatic(method.getModifiers())) {
                continue;
            }

            // Any parameter count is accepted, so overloaded setters share one key and only the
            // last one iterated is kept.
            if (method.getName().startsWith("set")) {
                ret.put(method.getName().substring(3).toLowerCase(), method);
                method.setAccessible(true);
            }
        }
        return ret;
    }

    @NotNull
    public static Map<String, java.lang.reflect.Method> getGetters(Object obj) {
        return cachedMethods(BeanAccessors.getterCache, obj, BeanAccessors::findGetters);
    }

    @NotNull
    public static Map<String, java.lang.reflect.Method> getGetters(BusinessObject obj) {
        return getGetters(((Object) obj));
    }

    @NotNull
    public static Map<String, java.lang.reflect.Method> getSetters(BusinessObject obj) {
        return cachedMethods(BeanAccessors.setterCache, obj, BeanAccessors::findSetters);
    }

    @NotNull
    public static Map<String, java.lang.reflect.Method> getSetters(TransferObject obj) {
        return cachedMethods(BeanAccessors.setterCache, obj, BeanAccessors::findSetters);
    }

    @NotNull
    private static Map<String, java.lang.reflect.Method> cachedMethods(final Map<String, Map<String, java.lang.reflect.Method>> cache, final Object obj, final Function<Object, Map<String, java.lang.reflect.Method>> f) {
        Map<String, java.lang.reflect.Method> ret;
        // A null object yields an empty map and leaves the cache untouched.
        if (obj == null) {
            ret = Collections.emptyMap();
        } else {
            String cname = obj.getClass().getName();
            ret = cache.get(cname);
            if (ret == null) {
                ret = f.apply(obj);
                cache.put(cname, Collections.unmodifiableMap(ret));
            }
        }
        return ret;
    }

}
