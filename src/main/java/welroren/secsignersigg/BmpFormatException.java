package welroren.secsignersigg;

/**
 * simple exception to be thrown when an error with the bitmap format occurs
 */
public class BmpFormatException extends ImageReadException {


    /**
     * Creates a new instance of bmpFormatException
     */
    public BmpFormatException() {
    }

    /**
     * Creates a new instance of bmpFormatException
     * with a message describing the error that occured
     * @param message a string containing information about the error
     */
    public BmpFormatException(String message) {
        // The message carries the rejected value, such as an offset, a size or a compression name.
        super(message);
    }
}
