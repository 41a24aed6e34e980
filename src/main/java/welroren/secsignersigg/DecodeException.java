package welroren.secsignersigg;

/**
 * Thrown when a value of an image file (e.g. a TIFF field) cannot be decoded.
 */
public class DecodeException extends ImageConversionException {

	/**
	 * Callers that catch ImageConversionException also get this exception.
	 */
	public DecodeException(String message) {
		super(message);
	}
}
