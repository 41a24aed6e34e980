package welroren.secsignersigg;

/**
 * One single response of an archive retrieval: either the AOID of an object that could not be
 * retrieved, with its result, or the retrieved XAIP element.
 */
public class ArchiveSingleResponse
{
    /** The archive object id, set when no response element is given. */
    private final String aoid;

    /** The result code. */
    private final int code;

    /** The minor code. Null if unknown. */
    private final Integer minorCode;

    /** The optional description of the result. */
    private final String description;

    /** The retrieved element. May be null. */
    private final XmlElement responseElement;

    /**
     * No argument is checked; the AOID and the element may both be given or both be null.
     */
    public ArchiveSingleResponse(String aoid, int code, Integer minorCode, String description, XmlElement responseElement)
    {
        this.aoid = aoid;
        this.code = code;
        this.minorCode = minorCode;
        this.description = description;
        this.responseElement = responseElement;
    }

    public String getAoid()
    {
        return aoid;
    }

    /**
     * A plain int, so the code has no unknown value, unlike minorCode.
     */
    public int getCode()
    {
        return code;
    }

    public Integer getMinorCode()
    {
        return minorCode;
    }

    public String getDescription()
    {
        return description;
    }

    public XmlElement getResponseElement()
    {
        return responseElement;
    }
}
