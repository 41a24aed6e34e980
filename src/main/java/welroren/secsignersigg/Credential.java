package welroren.secsignersigg;

/**
 * A credential of a XAIP container: its ID, the data objects it relates to, and the evidence
 * record it holds for them, if any.
 */
public class Credential {
    /**
     * The fields are set only in the constructor; there are no setters.
     */
    private String id;

    private DataObject[] dataObjects;

    private byte[] evidenceRecord;

    public Credential(String pId, DataObject[] pDataObjects, byte[] pEvidenceRecord) {
        this.id = pId;
        this.dataObjects = pDataObjects;
        this.evidenceRecord = pEvidenceRecord;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Returns the array as stored, so changes by the caller show in this credential.
     */
    public DataObject[] getDataObjects() {
        return this.dataObjects;
    }

    public byte[] getEvidenceRecord() {
        return this.evidenceRecord;
    }
}
