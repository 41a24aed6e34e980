package welroren.secsignersigg;

/**
 * A single object in an ArchiveDataRequest.
 */
public class ArchiveDataRequestElement
{
    /** The locations of the data to retrieve. */
    private LocationData[] locations;

    /** The archived object identifier. */
    private String aoid;

    /**
     * Both values are stored as passed; the array is not copied.
     */
    public ArchiveDataRequestElement(String aoid, LocationData[] locations)
    {
        this.locations = locations;
        this.aoid = aoid;
    }
}
