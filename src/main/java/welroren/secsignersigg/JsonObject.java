package welroren.secsignersigg;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object: named values in the order they were read.
 */
public class JsonObject extends JsonValue {

    /**
     * Keeps read order; putting an existing name replaces the value but keeps its first position.
     */
    private final Map<String, JsonValue> members = new LinkedHashMap<>();

    /**
     * @param parent The parent of this object. Can be null for the root.
     */
    public JsonObject(JsonValue parent) {
        super(parent);
    }

    public void put(String name, JsonValue value) {
        members.put(name, value);
    }

    public boolean hasKey(String name) {
        return members.containsKey(name);
    }

    /**
     * This is the live key view of the map, so removing a key here removes the member.
     */
    public Set<String> getKeys() {
        return members.keySet();
    }

    public boolean isEmpty() {
        return members.isEmpty();
    }

    /**
     * @return The node stored under the name, or {@code null}.
     */
    @SuppressWarnings("unchecked")
    public <T extends JsonValue> T getJsonValue(String name) {
        // The cast is unchecked: a wrong T fails only at the caller's assignment, with
        // ClassCastException.
        return (T) members.get(name);
    }

    /**
     * @return The text of a plain value, the JSON text of an object or array, or {@code null}
     *         if the name is missing or its value is null.
     */
    public String getString(String name) {
        JsonValue value = members.get(name);
        if (value instanceof JsonValue2) {
            return ((JsonValue2) value).getString();
        }
        return value == null ? null : value.toString();
    }

    /**
     * @return The value as read: String, Long, Double, Boolean, JsonObject, JsonArray or
     *         {@code null}.
     */
    public Object getRawValue(String name) {
        JsonValue value = members.get(name);
        return value instanceof JsonValue2 ? ((JsonValue2) value).getValue() : value;
    }

    /**
     * @return The object stored under the name, or {@code null} if the name is missing.
     * @throws JsonException If the value is not an object.
     */
    public JsonObject getObject(String name) {
        return Json.cast(members.get(name), JsonObject.class, name);
    }

    /**
     * @return The array stored under the name, or {@code null} if the name is missing.
     * @throws JsonException If the value is not an array.
     */
    public JsonArray getArray(String name) {
        return Json.cast(members.get(name), JsonArray.class, name);
    }

    /**
     * @return The members as a map; objects become maps, arrays lists and plain values their
     *         Java values.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        members.forEach((name, value) -> map.put(name, Json.toJava(value)));
        return map;
    }

    @Override
    public String toString() {
        // Keys come out sorted by the writer, not in read order.
        return Json.toJson(toMap(), true, true);
    }
}
