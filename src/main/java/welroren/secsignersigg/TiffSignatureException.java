package welroren.secsignersigg;

/**
 * Thrown when the signature of a TIFF page is missing or cannot be read.
 */
public class TiffSignatureException extends RuntimeException {

    /**
     * This is unchecked, so callers need not declare it.
     */
    public TiffSignatureException(String message) {
        super(message);
    }

    public TiffSignatureException(Throwable cause) {
        super(cause);
    }
}
