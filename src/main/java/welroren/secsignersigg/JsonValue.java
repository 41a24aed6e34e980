package welroren.secsignersigg;

/**
 * Base of the nodes of a parsed JSON text: objects, arrays and plain values.
 */
public abstract class JsonValue {

    /**
     * The object or array holding this value, {@code null} for the root.
     */
    protected final JsonValue parent;

    /**
     * @param parent The parent of this value. Can be null if the value does not have a parent.
     */
    protected JsonValue(JsonValue parent) {
        // Set once; a node cannot be moved to another parent.
        this.parent = parent;
    }
}
