/*
 * Provides static readers shared by the metadata wrappers. Each turns an optional key of a JSON
 * object into a string. Each falls back to an empty string for a null object or a missing key, and
 * the list and object forms do the same on a JsonException, which they log.
 */
package welroren.secsignersigg;

import java.util.List;

public class FidoMetadataHelper {
    protected static String getString(String key, JsonObject root) {
        if (root != null && root.hasKey(key)) {
            return root.getString(key);
        }
        return "";
    }

    protected static String getStringList(String key, JsonObject root) {
        if (root != null && root.hasKey(key)) {
            try {
                List<String> list = root.getArray(key).toStringList();
                if (CollectionUtils.isEmpty(list)) {
                    return "";
                }
                // For example, ["a", "b"] becomes "a, b"; an empty list has already returned ""
                // above.
                return String.join(", ", list);
            } catch (JsonException je) {
                Logger.logException(je);
                return "";
            }
        }
        return "";
    }

    protected static String getJsonString(String key, JsonObject root) {
        if (root != null && root.hasKey(key)) {
            try {
                return root.getObject(key).toString();
            } catch (JsonException je) {
                Logger.logException(je);
                return "";
            }
        }
        return "";
    }
}
