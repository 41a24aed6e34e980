package welroren.secsignersigg;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Provides helper methods for dealing with a {@code Map<K,V>}
 */
public final class MapHelper
{
    /**
     * Traverses all map entries and returns–if existing–the string value found for any of the keys.
     * @param map The map containing the values.
     * @param keys Array with potential key names.
     * @return The first found value or {@code null}.
     */
    public static String getString(Map<String, ?> map, String ... keys)
    {
        // A null map gives null. Keys are tried in order, and a key mapped to null counts as
        // absent, so a later key can supply the value.
        if(map == null)
        {
            return null;
        }

        Object value;

        for (String key : keys) 
        {
            value = map.get(key);

            if(value != null)
            {
                return SoapUtils.asString(value);
            }
        }

        return null;
    }

    /**
     * Retrieve the value for the key and convert it to the required type.
     * @param map The map containing all data.
     * @param key The key of the value.
     * @param type The required type.
     * @return The value 
     */
    public static <T> T getTyped(Map<String, String> map, String key, Class<T> type)
    {
        String value;

        // A missing key and a key mapped to null both give null.
        if (map == null || map.get(key) == null)
        {
            return null;
        }
    
        value = map.get(key);

        // Only Long, Integer, Double and Boolean are parsed. The numeric parsers throw
        // NumberFormatException on bad text, while Boolean.parseBoolean yields false for anything
        // but "true" in any case.
        if(type == Long.class)
        {
            return type.cast(Long.parseLong(value));
        }
        else if(type == Integer.class)
        {
            return type.cast(Integer.parseInt(value));
        }
        else if(type == Double.class)
        {
            return type.cast(Double.parseDouble(value));
        }
        else if(type == Boolean.class)
        {
            return type.cast(Boolean.parseBoolean(value));
        }

        // Types other than the four above get the raw string cast, which throws ClassCastException
        // unless the type is String or one of its supertypes.
        return type.cast(value);    
    }

    /**
     * Convert a list provided as string to the required type list.
     * @param map The map containing all data.
     * @param key The key of the list.
     * @param type The required element type.
     * @return The list of values
     */
    public static <T> List<T> getTypedList(Map<String, String> map, String key, Class<T> type)
    {
        String value;
        String[] array;

        if (map == null || map.get(key) == null)
        {
            return null;
        }
    
        value = map.get(key);

        // The value must carry one wrapper character at each end, which is cut off before
        // splitting. For example "[1, 2 ,3]" becomes "1, 2 ,3", then ["1","2","3"] after trimming,
        // then the Long list [1, 2, 3]. "[]" or "[  ]" gives an empty list. A value shorter than
        // two characters makes substring throw StringIndexOutOfBoundsException.
        array = value.substring(1, value.length() - 1).trim().isEmpty() ? new String[0]
            : Arrays.stream(value.substring(1, value.length() - 1).split(",")).map(String::trim).toArray(String[]::new);

        if(type == Long.class)
        {
            return Arrays.stream(array).map(Long::valueOf).map(type::cast).collect(Collectors.toList());
        }
        else if(type == Integer.class)
        {
            return Arrays.stream(array).map(Integer::valueOf).map(type::cast).collect(Collectors.toList());
        }
        else if(type == Double.class)
        {
            return Arrays.stream(array).map(Double::valueOf).map(type::cast).collect(Collectors.toList());
        }
        else if(type == Boolean.class)
        {
            return Arrays.stream(array).map(Boolean::valueOf).map(type::cast).collect(Collectors.toList());
        }
    
        // Other types get the trimmed strings cast directly, so only String or one of its
        // supertypes avoids a ClassCastException.
        return Arrays.stream(array).map(type::cast).collect(Collectors.toList());
    }

    /**
     * Traverses all map entries and returns–if existing–the numeric value found for any of the keys.
     * @param map The map containing the values.
     * @param keys Array with potential key names.
     * @return The first found value or {@code null}.
     */
    public static Long getLong(Map<String, ?> map, String ... keys)
    {
        if(map == null)
        {
            return null;
        }

        Object value;

        for (String key : keys) 
        {
            value = map.get(key);

            if(value != null)
            {
                return SoapUtils.asLong(value);
            }
        }

        return null;
    }

    /**
     * Traverses all map entries and returns–if existing–the numeric value found for any of the keys.
     * @param map The map containing the values.
     * @param keys Array with potential key names.
     * @return The first found value or {@code null}.
     */
    public static Integer getInteger(Map<String, ?> map, String ... keys)
    {
        if(map == null)
        {
            return null;
        }

        Object value;

        for (String key : keys) 
        {
            value = map.get(key);

            if(value != null)
            {
                return SoapUtils.asInteger(value);
            }
        }

        return null;
    }

    /**
     * Returns the boolean value for the given key in the given map.
     * Returns {@code false}, if no such key-value-pair could be found.
     * @param map The map containing the boolean value.
     * @param keys Array with potential key names.
     */
    @NotNull
    public static Boolean getBoolean(Map<String, ?> map, String ... keys)
    {
        // A null map or no non-null value gives Boolean.FALSE, unlike getBooleanOrNull, which
        // gives null.
        if(map == null)
        {
            return Boolean.FALSE;
        }

        Object value;

        for (String key : keys) 
        {
            value = map.get(key);

            if(value != null)
            {
                return SoapUtils.asBoolean(value);
            }
        }

        return Boolean.FALSE;
    }

    /**
     * Returns the boolean value for the given key in the given map.
     * Returns {@code null}, if no such key-value-pair could be found.
     * @param map The map containing the boolean value.
     * @param keys Array with potential key names.
     * @return The first found value or {@code null}.
     */
    public static Boolean getBooleanOrNull(Map<String, ?> map, String ... keys)
    {
        if(map == null)
        {
            return null;
        }

        Object value;

        for (String key : keys) 
        {
            value = map.get(key);

            if(value != null)
            {
                return SoapUtils.asBoolean(value);
            }
        }

        return null;
    }

    /** Simply checks if the boolean value behind the given key is set to true or not */
    public static boolean isTrue(Map<String, ?> map, String key)
    {
        // Auto-unboxing relies on getBoolean not returning null for a missing map or key.
        return getBoolean(map, key);
    }

    /**
     * Retrieve the list of long values for the given key in the given map.
     * @param map
     * @param key
     * @return The list of long values or an empty list.
     */
    public static List<Long> getLongList(Map<String, ?> map, String key)
    {
        Object entryValue;

        if(map == null || key == null)
        {
            return Collections.emptyList();
        }

        entryValue = map.get(key);

        if(entryValue == null)
        {
            return Collections.emptyList();
        }

        // Collection elements are converted one by one and keep their order.
        if(entryValue instanceof Collection)
        {
            return ((Collection<?>)entryValue).stream().map(SoapUtils::asLong).collect(Collectors.toList());
        }

        if(entryValue instanceof String)
        {
            String[] string = StringUtil.splitOnChar((String)entryValue, ',');

            if(string == null)
            {
                throw new IllegalArgumentException("Could not split string value in map with key '" + key + "'.");
            }

            // Long.valueOf throws NumberFormatException for any piece that is not a plain number.
            return Arrays.stream(string).map(Long::valueOf).collect(Collectors.toList());
        }

        // Any other value type is rejected, including a single Long or Integer that is neither
        // string nor collection.
        throw new IllegalArgumentException("Unknown type for map parameter '" + key + "'. It is neither a string nor a list: " + entryValue.getClass().getName());
    }

    /**
     * Retrieve the list of integer values for the given key in the given map.
     * @param map
     * @param key
     * @return The list of integer values or an empty list.
     */
    public static List<Integer> getIntegerList(Map<String, ?> map, String key)
    {
        Object entryValue;

        if(map == null || key == null)
        {
            return Collections.emptyList();
        }

        entryValue = map.get(key);

        if(entryValue == null)
        {
            return Collections.emptyList();
        }

        if(entryValue instanceof Collection)
        {
            return ((Collection<?>)entryValue).stream().map(SoapUtils::asInteger).collect(Collectors.toList());
        }

        if(entryValue instanceof String)
        {
            String[] string = StringUtil.splitOnChar((String)entryValue, ',');

            if(string == null)
            {
                throw new IllegalArgumentException("Could not split string value in map with key '" + key + "'.");
            }

            return Arrays.stream(string).map(Integer::valueOf).collect(Collectors.toList());
        }

        throw new IllegalArgumentException("Unknown type for map parameter '" + key + "'. It is neither a string nor a list: " + entryValue.getClass().getName());
    }

    /**
     * Retrieve the list of string values for the given key in the given map.
     * @param map
     * @param key
     * @return The list of string values or an empty list.
     */
    public static List<String> getStringList(Map<String, ?> map, String key)
    {
        Object entryValue;

        if(map == null || key == null)
        {
            return Collections.emptyList();
        }

        entryValue = map.get(key);

        if(entryValue == null)
        {
            return Collections.emptyList();
        }

        if(entryValue instanceof Collection)
        {
            return ((Collection<?>)entryValue).stream().map(SoapUtils::asString).collect(Collectors.toList());
        }

        String[] string;
        
        if(entryValue instanceof String)
        {
            string = StringUtil.splitOnChar((String)entryValue, ',');

            if(string == null)
            {
                throw new IllegalArgumentException("Could not split string value in map with key '" + key + "'.");
            }

            return Arrays.stream(string).collect(Collectors.toList());
        }

        throw new IllegalArgumentException("Unknown type for map parameter '" + key + "'. It is neither a string nor a list: " + entryValue.getClass().getName());
    }

    /**
     * Retrieve a list of maps for the given key names in the given map.
     * @param map
     * @param keys
     * @return The list of maps or an empty list.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <M extends Map> List<M> getMapList(Map<String, ?> map, String ... keys)
    {
        Object entryValue = null;

        if(map == null || keys == null)
        {
            return Collections.emptyList();
        }

        for (String key : keys) 
        {
            entryValue = map.get(key);
         
            // The first non-null value decides the result. A Map gives a one-element list with
            // string keys, and a String is parsed as JSON, where an "array" key gives that array
            // as the list.
            if(entryValue != null)
            {
                if(entryValue instanceof Map)
                {
                    return (List) Collections.singletonList(stringifyKeys((Map)entryValue));
                }
          
                else if(entryValue instanceof List)
                {
                    // The stored list is returned itself, neither copied nor checked. Changes
                    // write through to the given map, and elements need not be maps.
                    return (List<M>)entryValue;
                }

                else if(entryValue instanceof String)
                {
                    try 
                    {
                        JsonObject json = JsonParser.parse((String)entryValue);
                    
                        if(json.hasKey("array"))
                        {
                            return (List) json.getArray("array").toList();
                        }
                        else
                        {
                            return (List) Collections.singletonList(json.toMap());
                        }
                    } 
                    catch(Exception ex)
                    {
                        // Any failure while parsing or unwrapping the JSON is rethrown as
                        // IllegalArgumentException naming the key.
                        throw new IllegalArgumentException("Unknown type for map parameter '" + key + "'. The string is not parsable as JSON data.", ex);
                    }
                }

                else
                {
                    throw new IllegalArgumentException("Unknown type for map parameter '" + key + "'. It is neither a map nor a list: " + entryValue.getClass().getName());
                }
            }        
        }
        
        return Collections.emptyList();
    }

    /**
     * Converts a map with an integer key to a simple map with string key.
     * @param map
     * @param key
     * @return The new map with the original value. 
     */
    public static Map<String, Object> toNamedMap(Map<Integer, ?> map, Integer key)
    {
        // A missing key gives null. The key's string form is used only when the value is a list or
        // a JSON array.
        if(map != null && key != null)
        {
            return parseMapValue(key.toString(), map.get(key));
        }

        return null;
    }

    /** 
     * Takes the map entry for the given key and returns a new map which uses a (key name | value) pair describing the first
     * entry as keys and value. If the value is a map already it simply converts all keys of the map to string and returns it.
     */
    @SafeVarargs
    public static <K> Map<String, Object> wrapFirstEntry(Map<K, ?> map, K ... keys)
    {
        if(map == null || keys == null)
        {
            return null; 
        }

        Object value;

        for (K key : keys)  
        {
            value = map.get(key);

            if(value != null)
            {
                return parseMapValue(key.toString(), value);
            }
        }

        return null;
    }

    public static Map<String, String> getStringMap(Map<String, ?> map, String ... keys)
    {
        if(map == null || keys == null) 
        {
            return null; 
        }

        Object value;
        Map<String, Object> mapObj = null;

        for (String key : keys) 
        {
            value = map.get(key);

            if(value != null)
            {
                // The value goes through the same conversion as wrapFirstEntry, and the entries
                // are then stringified. A java.util.ArrayList under key "ids" gives {"ids": "[1,
                // 2]"}.
                mapObj = parseMapValue(key, value);

                Map<String, String> mapStr = new HashMap<>();
                
                if(CollectionUtils.isNotEmpty(mapObj)) 
                {
                    // Null values stay null instead of becoming the text "null". An empty parsed
                    // map yields an empty map, not null.
                    mapObj.forEach((k,v) -> mapStr.put(k, Objects.toString(v, null)));
                }

                return mapStr;
            }
        }

        return null;
    }

    /** Converts the value of all entries in the given map to string. Returns a new map. */
    public static Map<String, String> toStringMap(Map<String, ?> map)
    {
        if(map == null)
        {
            return null; 
        }

        var stringifiedMap = new HashMap<String, String>();

        // Null values stay null rather than becoming "null"; the given map is left as it is.
        map.forEach((k,v) -> stringifiedMap.put(k, Objects.toString(v, null)));

        return stringifiedMap;
    } 

    /** Helper method to convert the different cases the value can exists in to a map with string keys. */
    private static Map<String, Object> parseMapValue(String key, Object value)
    {
        if(value == null)
        {
            return null;
        }

        // Only Map, List and String are accepted. Numbers, booleans and other values throw
        // IllegalArgumentException.
        if(value instanceof Map)
        {
            return stringifyKeys((Map)value);
        }
        else if(value instanceof List)
        {
            // A list is not converted; it is wrapped as the single entry under the given key.
            return Collections.singletonMap(key, value);
        }
        else if(value instanceof String)
        {
            try
            {
                JsonObject json = JsonParser.parse((String)value);
            
                // A JSON object with an "array" key is unwrapped to that array under the given
                // key, and any other keys of that object are dropped. Other objects become the map
                // itself.
                if(json.hasKey("array"))
                {
                    return Collections.singletonMap(key, json.getArray("array").toList());
                }
                else
                {
                    return json.toMap();
                }
            }
            catch(Exception ex)
            {
                throw new IllegalArgumentException("Unknown type for map parameter '" + key + "'. The string is not parsable as JSON data.", ex);
            }
        }
        else
        {
            throw new IllegalArgumentException("Unknown type for map parameter '" + key + "'. It is neither a map nor a list: " + value.getClass().getName());
        }    
    }

    /** Helper method to generate a new map with string keys using the key elements in the given map. */
    private static Map<String, Object> stringifyKeys(Map map)
    {
        Map<String, Object> result = new HashMap<>();

        for (Object e : map.entrySet()) 
        {
            Map.Entry entry = (Map.Entry)e;

            // String.valueOf turns a null key into "null". Keys with the same string form, such as
            // Integer 1 and "1", collide, and whichever comes later in iteration wins.
            result.put(String.valueOf(entry.getKey()), entry.getValue());
        }        

        return result;
    }

    /** Checks if the given map contains the requested key and if the value for this key is a long value. */
    public static <K> boolean isLong(Map<K, ?> map, K key)
    {
        if(map == null)
        {
            return false; 
        }

        // instanceof is false for null, so a missing key and a null value both give false. An
        // Integer value is not counted as Long.
        return map.get(key) instanceof Long;
    }

    /** Checks if the given map contains the requested key and if the value for this key is an integer value. */
    public static <K> boolean isInteger(Map<K, ?> map, K key)
    {
        if(map == null)
        {
            return false; 
        }

        return map.get(key) instanceof Integer;
    }

    /** Removes all entries from the given map. */
    public static <K,V, M extends Map<K,V>> M clearMap(M map)
    {
        if(map != null) 
        {
            map.clear();
        }

        // Returns null whatever is passed in, so the result can be assigned to drop a reference in
        // one statement.
        return null;	
    }

    /** 
     * Iterates over all values in the map and passes those to the given sink. After the draining finishes the map is
     * cleared as well.
     * @return Always null. 
     */
    public static <K,V, M extends Map<K,V>> M drainValues(M map, Consumer<V> sink)
    {
        if(map != null && sink != null)
        {
            // Values reach the sink before the map is cleared. A null sink skips draining but the
            // map is still cleared, and an exception from the sink leaves the map uncleared.
            map.values().forEach(sink);
        }

        return clearMap(map);
    }

    /** Checks if the given map is null or empty. */
    public static boolean isEmpty(Map<?, ?> map)
    {
        return CollectionUtils.isEmpty(map);
    }

    /** Checks if the given map is not null and is not empty. */
    public static boolean isNotEmpty(Map<?, ?> map)
    {
        return !isEmpty(map);
    }

    /** Checks if the given key is set in the given map. */
    public static boolean hasKey(Map<?, ?> map, Object key)
    {
        if(map == null || key == null)
        {
            return false;
        }

        // True even when the key is mapped to null, unlike the getters, which treat a null value
        // as absent.
        return map.containsKey(key);
    }

    /** 
     * Takes all key-value-entries of the two given maps and merges them in the returned single map.
     * If entries with the same key are present in both maps, the value of the second map is used.
     * Both maps may be {@code null}.
     * @param map1 A map. May be {@code null}.
     * @param map2 A map. May be {@code null}.
     * @return The union map.
     */
    public static <K,V> Map<K,V> merge(Map<K,V> map1, Map<K,V> map2)
    {
        var union = new HashMap<K,V>();
    
        // map2 is applied after map1, so its values override; neither input is modified.
        if(map1 != null) union.putAll(map1);
        if(map2 != null) union.putAll(map2);
    
        return union;
    }

    /**
     * jsonData must not be null. A missing or null entry is replaced by a new HashMap stored in
     * jsonData, so writes to the returned map land in jsonData. Any other non-map value throws.
     */
    @NotNull
    public static <K> Map<K, Object> getOrCreateSubMap(Map<K, Object> jsonData, K key)
    {
        Object tmp = jsonData.get(key);

        if(tmp == null)
        {
            tmp = new HashMap<K, Object>();
            jsonData.put(key, tmp);
        }

        if(!(tmp instanceof Map))
        {
            throw new IllegalArgumentException(
                "Cannot access map due to the value in map with key '" + key + "'. i not of type map.");
        }

        // The cast does not check the nested map's key types.
        return (Map<K, Object>)tmp;
    }

    /** 
     * Returns a new map formed by merging the given arrays.
     * If the length of the two arrays are different, an {@code IllegalArgumentException} will
     * be thrown.
     */
    public static <K, V> Map<K, V> fromArrays(K[] keys, V[] values)
    {
        Objects.requireNonNull(keys, "Cannot create map from arrays. No key array provided.");
        Objects.requireNonNull(values, "Cannot create map from arrays. No value array provided.");

        if(keys.length != values.length)
        {
            throw new IllegalArgumentException(
                "Array with keys and array with values must have the same length to create and fill map.");
        }

        var map = new HashMap<K,V>();

        // With repeated keys the value at the later index wins.
        for(int i=0; i<keys.length; i++)
        {
            map.put(keys[i], values[i]);
        }

        return map;
    }

    /**
     * Puts the value with the given key in the map.
     * Returns the given map itself, so that this call is interchangeable like the normal {@link Map#put(Object, Object)}.
     */
    public static <K, V> Map<K, V> put(Map<K,V> map, K key, V value)
    {
        // The map must not be null.
        map.put(key, value);

        return map;
    }

    /**
     * Returns a new map with the given key and value.
     */
    public static <K, V> Map<K,V> singleton(K key, V value)
    {
        // Unlike Collections.singletonMap, the result is a mutable HashMap.
        var map = new HashMap<K,V>();
        map.put(key, value);
        return map;
    }

    /**
     * Returns the first value found for any of the keys, cast to the type the caller expects.
     * @param map The map containing the values. May be {@code null}.
     * @param keys Array with potential key names.
     * @return The first found value or {@code null}.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(Map<?, ?> map, Object ... keys)
    {
        if(map == null)
        {
            return null;
        }

        for (Object key : keys) 
        {
            Object value = map.get(key);

            if(value != null)
            {
                // Unchecked cast: a type mismatch shows up as ClassCastException where the caller
                // uses the result, not here.
                return (T) value;
            }
        }

        return null;
    }

    /**
     * Returns a deep copy of the sub map stored with the given key: nested maps and lists are
     * copied as well, so that changes to the copy leave the given map unchanged.
     * @return The copy or {@code null}, if there is no map with this key.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> deepClone(Map<?, ?> map, Object key)
    {
        Object value = map == null ? null : map.get(key);

        // Keys keep their original types despite the String key type of the result.
        return value instanceof Map ? (Map<String, Object>) deepCopy(value) : null;
    }

    private static Object deepCopy(Object value)
    {
        // Only Map and List are copied, into HashMap and ArrayList, so any ordering of the source
        // map is lost. Keys and all other values, including arrays and sets, are shared with the
        // original.
        if(value instanceof Map)
        {
            var copy = new HashMap<Object, Object>();
            ((Map<?, ?>) value).forEach((k, v) -> copy.put(k, deepCopy(v)));
            return copy;
        }

        if(value instanceof List)
        {
            var copy = new java.util.ArrayList<Object>();
            ((List<?>) value).forEach(v -> copy.add(deepCopy(v)));
            return copy;
        }

        return value;
    }
}
