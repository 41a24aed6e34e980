package welroren.secsignersigg;

/**
 * Thrown when an image cannot be converted, e.g. when its compressed data is damaged.
 */
public class ImageConversionException extends java.io.IOException {

    public ImageConversionException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so the failure that led to this one stays in the stack trace.
     */
    public ImageConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
