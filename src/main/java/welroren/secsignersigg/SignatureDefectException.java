package welroren.secsignersigg;

/**
 * Thrown when a signature cannot be verified because of a defect, e.g. an unsupported algorithm.
 */
public class SignatureDefectException extends Exception {
    /**
     * The detail shown to the user, e.g. the name of the algorithm.
     */
    private final String detail;

    public SignatureDefectException(String message, String detail) {
        super(message);
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }
}
