package welroren.secsignersigg;

public class ImageDecodingException extends ImageReadException {
    /**
     * Default constructor
     */
    public ImageDecodingException() {
    }

    /**
     * Constructor with exception params
     *
     * @param message error details
     * @param cause   throwable cause
     */
    public ImageDecodingException(String message, Throwable cause) {
        // The underlying failure is kept as the cause, so callers can reach it.
        super(message, cause);
    }

}
