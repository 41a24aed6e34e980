package welroren.secsignersigg;

/**
 * The evidence record of one archive object version, written as an EvidenceResult.
 */
public class ArchiveEvidenceElement extends ArchiveDeletionElement
{
    /** The version id. May be null. */
    private final String versionId;

    /** The Base64 encoded evidence record. Null if none was made. */
    private final String evidenceRecord;

    /**
     * Parameter order differs from the parent: versionId comes between aoid and code, and
     * evidenceRecord is last.
     */
    public ArchiveEvidenceElement(String aoid, String versionId, int code, Integer minorCode, String message,
        String evidenceRecord)
    {
        super(aoid, code, minorCode, message);
        this.versionId = versionId;
        this.evidenceRecord = evidenceRecord;
    }

    public String getVersionId()
    {
        return versionId;
    }

    public String getEvidenceRecord()
    {
        return evidenceRecord;
    }
}
