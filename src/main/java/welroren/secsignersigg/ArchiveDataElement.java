package welroren.secsignersigg;

/**
 * The result of reading the data of one archive object, with the locations answered.
 */
public class ArchiveDataElement extends ArchiveDeletionElement
{
    /** The locations of the answered data objects. May be null. */
    private final LocationData[] locations;

    /**
     * The locations array is stored as given, without a copy, and may be null.
     */
    public ArchiveDataElement(String aoid, int code, Integer minorCode, String message, LocationData[] locations)
    {
        super(aoid, code, minorCode, message);
        this.locations = locations;
    }

    public LocationData[] getLocations()
    {
        return locations;
    }
}
