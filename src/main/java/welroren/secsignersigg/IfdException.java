package welroren.secsignersigg;

/**
 * Thrown when an image file directory (IFD) of a TIFF file cannot be read.
 */
public class IfdException extends ImageConversionException {

	/**
	 * Extends ImageConversionException, so it is also caught as an IOException.
	 */
	public IfdException(String message) {
		super(message);
	}
}
