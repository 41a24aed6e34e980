package welroren.secsignersigg;

/**
 * A meta data search pattern.
 *
 */
public class MetaDataEntry
{
    /** The category of the meta data values. */
    private String category;

    /** The search pattern. */
    private String value;

    /**
     * Both values are stored as passed.
     */
    public MetaDataEntry(String category, String value)
    {
        this.category = category;
        this.value = value;
    }
}
