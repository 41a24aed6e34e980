/*
 * Signals a TIFF write option that cannot be handled, such as a rejected byte order or compression
 * scheme.
 */
package welroren.secsignersigg;

public class TiffException extends UnsupportedImageTypeException
    {

    public TiffException()
        {
        super();
        }

    /**
     * @param message String
     */
    public TiffException(String message)
        {
        super(message);
        }
    }
