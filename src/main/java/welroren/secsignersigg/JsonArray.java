package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A JSON array.
 */
public class JsonArray extends JsonValue implements Iterable<JsonValue> {

    /**
     * Elements keep the order in which they were added.
     */
    private final List<JsonValue> elements = new ArrayList<>();

    /**
     * @param parent The parent of this array. Can be null for the root.
     */
    public JsonArray(JsonValue parent) {
        super(parent);
    }

    public void addElement(JsonValue element) {
        elements.add(element);
    }

    public int size() {
        return elements.size();
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    @Override
    public Iterator<JsonValue> iterator() {
        return elements.iterator();
    }

    /**
     * @throws JsonException If the element is not an object.
     */
    public JsonObject getObject(int index) {
        // An index out of range throws IndexOutOfBoundsException from the list, not JsonException.
        return Json.cast(elements.get(index), JsonObject.class, "[" + index + "]");
    }

    /**
     * @throws JsonException If the element is not an array.
     */
    public JsonArray getArray(int index) {
        return Json.cast(elements.get(index), JsonArray.class, "[" + index + "]");
    }

    /**
     * @throws JsonException If the element is not a plain value.
     */
    public JsonValue2 getValue(int index) {
        return Json.cast(elements.get(index), JsonValue2.class, "[" + index + "]");
    }

    /**
     * @return The elements as Java values; objects become maps and arrays lists.
     */
    public List<Object> toList() {
        List<Object> list = new ArrayList<>();
        for (JsonValue element : elements) {
            list.add(Json.toJava(element));
        }
        return list;
    }

    /**
     * @throws JsonException If an element is not a plain value.
     */
    public List<String> toStringList() {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < elements.size(); i++) {
            list.add(getValue(i).getString());
        }
        return list;
    }

    /**
     * @throws JsonException If an element is not a plain value.
     */
    public List<Long> getValues() {
        List<Long> list = new ArrayList<>();
        for (int i = 0; i < elements.size(); i++) {
            list.add(getValue(i).getLong());
        }
        return list;
    }

    /**
     * @throws JsonException If an element is not a plain value.
     */
    public List<Float> getFloats() {
        List<Float> list = new ArrayList<>();
        for (int i = 0; i < elements.size(); i++) {
            list.add(getValue(i).getFloat());
        }
        return list;
    }

    @Override
    public String toString() {
        // includeNulls only matters for maps nested in the list; null elements of the list itself
        // are always written.
        return Json.toJson(toList(), true, true);
    }
}
