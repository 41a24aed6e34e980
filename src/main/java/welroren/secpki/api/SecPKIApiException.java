package welroren.secpki.api;

/**
 * Failure of a call of the SecPKI API: the request could not be sent or no usable response came
 * back. The status is the status code of the failure, -1 if unknown.
 */
public class SecPKIApiException extends Exception {

    private static final long serialVersionUID = 100003L;

    /**
     * In this API it is 102 when nothing usable came back, or the server's own status when
     * throwOnError is set.
     */
    private final int status;

    public SecPKIApiException(String message) {
        // -1 marks an unknown status code.
        this(-1, message);
    }

    public SecPKIApiException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
