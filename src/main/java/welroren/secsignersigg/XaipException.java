package welroren.secsignersigg;

/**
 * Thrown when an ArchiSafe (XAIP) request is not valid. The codes name the kind of the
 * error and the rule that failed.
 */
public class XaipException extends Exception {
    public XaipException(int errorClass, int errorCode, String message) {
        super(message);
    }
}
