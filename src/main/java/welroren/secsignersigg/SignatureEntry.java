package welroren.secsignersigg;

/**
 * A MetaDataObject of a XAIP container: its ID, the data object it describes (null for the whole
 * package), its classification, category, text info and type, and its text.
 */
public class SignatureEntry {
    private String id;

    private String dataObjectId;

    private String classification;

    private String category;

    private String textInfo;

    private String type;

    private String metaDataData;

    /**
     * Every value is stored as given; null values are accepted and show up as "null" in toString.
     */
    public SignatureEntry(String pId, String pDataObjectId, String pClassification, String pCategory,
            String pTextInfo, String pType, String pMetaDataData) {
        this.id = pId;
        this.dataObjectId = pDataObjectId;
        this.classification = pClassification;
        this.category = pCategory;
        this.textInfo = pTextInfo;
        this.type = pType;
        this.metaDataData = pMetaDataData;
    }

    public String getId() {
        return this.id;
    }

    public String getDataObjectId() {
        return this.dataObjectId;
    }

    @Override
    public String toString() {
        // Labelled MetaDataObject after the XAIP element; the text appears as "data". The
        // classification, category, text info, type and text are reachable only here.
        return "MetaDataObject [id=" + id + ", dataObjectId=" + dataObjectId + ", classification=" + classification
                + ", category=" + category + ", textInfo=" + textInfo + ", type=" + type + ", data=" + metaDataData + "]";
    }
}
