/*
 * A TLS failure with a message and an optional numeric error code, which stays -1 when the
 * one-argument constructor is used.
 */
package welroren.secsignersigg;

public class TlsException extends Exception {
    private int errorCode = -1;

    public TlsException(String message) {
        super(message);
    }

    public TlsException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
