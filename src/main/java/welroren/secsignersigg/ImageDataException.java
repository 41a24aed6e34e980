package welroren.secsignersigg;

/**
 * Thrown when image data cannot be decoded.
 */
public class ImageDataException extends ImageException {

    /**
     * Checked, and a subclass of ImageException, so catching ImageException handles it too.
     */
    public ImageDataException(String message) {
        super(message);
    }
}
