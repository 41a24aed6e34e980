package welroren.secsignersigg;

/**
 * Thrown while an ArchiSafe (TR-ESOR S.4) or eCard API request is read or processed; the major
 * and minor codes become the ResultMajor and ResultMinor of the error response.
 */
public class ArchiSafeException extends Exception
{
    /**
     * Fixed value so serialized forms stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /** The major result code. */
    private final int majorCode;

    /** The minor result code. */
    private final int minorCode;

    /**
     * @param majorCode --> the major result code of the error response.
     * @param minorCode --> the minor result code of the error response.
     * @param message --> the message in english.
     */
    public ArchiSafeException(int majorCode, int minorCode, String message)
    {
        // getMessage() holds only the text. The codes are read separately through their getters.
        super(message);
        this.majorCode = majorCode;
        this.minorCode = minorCode;
    }

    public int getMajorCode()
    {
        return majorCode;
    }

    public int getMinorCode()
    {
        return minorCode;
    }
}
