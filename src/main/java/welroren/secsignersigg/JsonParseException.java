package welroren.secsignersigg;

/**
 * A special exception type which is thrown when an error occurs on parsing JSON
 * text.
 */
public class JsonParseException extends JsonException {
    private static final long serialVersionUID = -1829659974584997820L;

    /**
     * Offset where the parser detected the error.
     */
    private int offset;

    /**
     * Constructs a parsing exception with a message and currently processed
     * offset.
     * 
     * @param s The message.
     * @param offset The offset.
     */
    public JsonParseException(String s, int offset) {
        super(s);
        // Offset is counted in characters read, starting at 1 for the first character.
        this.offset = offset;
    }

    @Override
    public String toString() {
        return getMessage() + " (at offset: " + offset + ")";
    }
}
