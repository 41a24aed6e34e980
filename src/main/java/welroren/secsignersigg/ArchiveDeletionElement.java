package welroren.secsignersigg;

/**
 * The result of deleting one archive object, written as a DeletionResult.
 */
public class ArchiveDeletionElement
{
    /** The archive object id. */
    private final String aoid;

    /** The result code. */
    private final int code;

    /** The minor code. Null if unknown. */
    private final Integer minorCode;

    /** The optional message for the minor code. */
    private final String message;

    /**
     * All values are stored as given. A null minorCode means unknown, and the message may be null.
     */
    public ArchiveDeletionElement(String aoid, int code, Integer minorCode, String message)
    {
        this.aoid = aoid;
        this.code = code;
        this.minorCode = minorCode;
        this.message = message;
    }

    public String getAoid()
    {
        return aoid;
    }

    public int getCode()
    {
        return code;
    }

    public Integer getMinorCode()
    {
        return minorCode;
    }

    public String getMessage()
    {
        return message;
    }
}
