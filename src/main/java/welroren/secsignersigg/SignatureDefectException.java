package welroren.secsignersigg;

/**
 * Thrown when a signature cannot be verified because of a defect, e.g. an unsupported algorithm.
 * It is a parse failure with a detail shown to the user, e.g. the name of the algorithm.
 */
public class SignatureDefectException extends DetailedParseException {

    /**
     * Both strings are handed unchanged to DetailedParseException.
     */
    public SignatureDefectException(String message, String detail) {
        super(message, detail);
    }
}
