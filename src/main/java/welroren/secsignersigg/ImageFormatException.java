package welroren.secsignersigg;

/**
 * Thrown when image data cannot be decoded.
 */
public class ImageFormatException extends ImageException {

    /**
     * A subclass of ImageException, so callers can catch the base type for both.
     */
    public ImageFormatException(String message) {
        super(message);
    }
}
