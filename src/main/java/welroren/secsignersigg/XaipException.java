package welroren.secsignersigg;

/**
 * Thrown when an ArchiSafe (XAIP) request is not valid. The codes name the kind of the
 * error and the rule that failed.
 */
public class XaipException extends Exception {
    private final int errorClass;
    private final int errorCode;

    public XaipException(int errorClass, int errorCode, String message) {
        super(message);
        this.errorClass = errorClass;
        this.errorCode = errorCode;
    }
}
