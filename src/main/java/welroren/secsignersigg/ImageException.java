package welroren.secsignersigg;

/**
 * Thrown when image data cannot be decoded.
 */
public class ImageException extends Exception {

    /**
     * Checked and not an IOException, so catch blocks for I/O errors do not handle it.
     */
    public ImageException(String message) {
        super(message);
    }
}
