package welroren.secsignersigg;

import java.util.Map;
import java.util.Optional;

/**
 * Read-only wrapper around a string map. The map is stored as passed in, not copied.
 */
public class StringMapTo extends TransferObject {
    
    private static final long serialVersionUID = 20230620001L;

    private final Map<String, String> values;

    public StringMapTo(final Map<String, String> values) {
        super();
        this.values = values;
    }

    /**
     * Throws NullPointerException if the object was built with a null map.
     */
    public String getValue(final String key) {
        return values.get(key);
    }

    /**
     * Gets any first key of a map of Strings.
     * 
     * @return Any first key of a map of strings, or null if the map is null or does not contain any keys.
     */
    @Deprecated
    public String getFirstKey() {
        if (values != null) {
            // findAny on a key set gives no stable order, so the "first" key can be any key.
            final Optional<String> firstKey = values.keySet().stream().findAny();
            if (firstKey.isPresent()) {
                return firstKey.get();
            }
        }
        return null;
    }
    
}
