package welroren.secsignersigg;

import java.lang.reflect.Array;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes Java values as JSON text and converts parsed JSON nodes to Java values.
 * Maps become objects (with their keys sorted, so that equal maps give equal text),
 * collections and arrays become arrays, numbers and booleans stay literals, and any other
 * value is written as its string.
 */
public final class Json {

    private Json() {
    }

    /**
     * @return The compact JSON text of the value; null values in maps are left out.
     */
    public static String toJson(Object value) {
        return toJson(value, true, false);
    }

    /**
     * @param compact {@code false} puts a space after each colon and comma
     * @param includeNulls {@code true} also writes map entries with a null value
     */
    public static String toJson(Object value, boolean compact, boolean includeNulls) {
        StringBuilder sb = new StringBuilder();
        write(sb, value, compact, includeNulls, null);
        return sb.toString();
    }

    /**
     * @param numberFormats the format of the numbers stored under a map key, for example
     *                      "amount" with "#0.000"; other numbers are written as they are
     * @return The compact JSON text of the value; null values in maps are left out.
     */
    public static String toJson(Object value, Map<String, ? extends NumberFormat> numberFormats) {
        StringBuilder sb = new StringBuilder();
        write(sb, value, true, false, numberFormats);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value, boolean compact, boolean includeNulls,
            Map<String, ? extends NumberFormat> numberFormats) {
        String comma = compact ? "," : ", ";
        if (value == null) {
            sb.append("null");
        }
        else if (value instanceof JsonObject) {
            // Parsed nodes are unwrapped first, so they are written like the maps, lists and
            // values they hold.
            write(sb, ((JsonObject) value).toMap(), compact, includeNulls, numberFormats);
        }
        else if (value instanceof JsonArray) {
            write(sb, ((JsonArray) value).toList(), compact, includeNulls, numberFormats);
        }
        else if (value instanceof JsonValue2) {
            write(sb, ((JsonValue2) value).getValue(), compact, includeNulls, numberFormats);
        }
        else if (value instanceof Map) {
            // Keys are compared as strings; two keys with the same string form collapse into one
            // entry, and the one iterated last wins.
            Map<String, Object> sorted = new TreeMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> sorted.put(String.valueOf(k), v));
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : sorted.entrySet()) {
                // first only changes once an entry is written, so skipped nulls never leave a
                // stray comma.
                if (e.getValue() == null && !includeNulls) {
                    continue;
                }
                sb.append(first ? "" : comma);
                first = false;
                writeString(sb, e.getKey());
                sb.append(compact ? ":" : ": ");
                // Formats apply by key name at every nesting depth, since the map is passed down
                // through all recursive calls.
                NumberFormat format = numberFormats == null ? null : numberFormats.get(e.getKey());
                if (format != null && e.getValue() instanceof Number) {
                    // The formatted text goes in unquoted, so the format has to produce a valid
                    // JSON number.
                    sb.append(format.format(e.getValue()));
                }
                else {
                    write(sb, e.getValue(), compact, includeNulls, numberFormats);
                }
            }
            sb.append('}');
        }
        else if (value instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object element : (Collection<?>) value) {
                sb.append(first ? "" : comma);
                first = false;
                write(sb, element, compact, includeNulls, numberFormats);
            }
            sb.append(']');
        }
        else if (value.getClass().isArray() && !(value instanceof byte[])) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            write(sb, list, compact, includeNulls, numberFormats);
        }
        else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        }
        else if (value instanceof byte[]) {
            writeString(sb, Base64Codec.encode((byte[]) value));
        }
        else {
            writeString(sb, value.toString());
        }
    }

    private static void writeString(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    }
                    else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    /**
     * @return The Java value of the node: a map, a list or the plain value.
     */
    static Object toJava(JsonValue value) {
        if (value instanceof JsonObject) {
            return ((JsonObject) value).toMap();
        }
        if (value instanceof JsonArray) {
            return ((JsonArray) value).toList();
        }
        // Any node that is not an object or array is taken as a JsonValue2.
        return value == null ? null : ((JsonValue2) value).getValue();
    }

    /**
     * @return The node as the expected type, or {@code null} for a missing node.
     * @throws JsonException If the node has another type.
     */
    static <T extends JsonValue> T cast(JsonValue value, Class<T> type, String name) {
        // A null node passes and type.cast returns null, so missing values do not throw.
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        throw new JsonException("The JSON value '" + name + "' is not a " + type.getSimpleName() + " but " + value + ".");
    }
}
