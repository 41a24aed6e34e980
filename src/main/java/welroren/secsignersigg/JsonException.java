package welroren.secsignersigg;

/**
 * Thrown when JSON text cannot be read or a JSON value does not have the expected type.
 */
public class JsonException extends RuntimeException {
    /**
     * A fixed ID keeps serialized instances readable while the class shape is unchanged.
     */
    private static final long serialVersionUID = 3120952786355281145L;

    /**
     * Unchecked, so type mismatches surface without throws clauses on the getters.
     */
    public JsonException(String message) {
        super(message);
    }
}
