package welroren.mobile.portal.bo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.DocumentContent;
import welroren.secsignersigg.HashAlgorithm;
import welroren.secsignersigg.FileDocument;
import welroren.secsignersigg.LengthLimitException;
import welroren.secsignersigg.NamedDocument;
import welroren.secsignersigg.SecResultException;
import welroren.secsignersigg.Sha256Digest;

/**
 * A document of the portal.
 */
public class SdeDocument extends BusinessObject  {

    private static final long serialVersionUID = 100021L;

    /**
     * SecSign ID of the originator of the document.
     */
    private String senderSecSignId;

    /**
     * ID for the document storage type.
     */
    private Long docStorageTypeId;

    /**
     * File storage for document data.
     */
    private File contentFile;

    /**
     * S3 storage for document data.
     */
    private String contentS3Key;

    /**
     * The length of the document in bytes.
     */
    private Long contentLength;

    /**
     * The folder into which this document is stored.
     */
    private Long folderId;

    /**
     * The message this document is attached to, if any.
     */
    private Long sdeMessageId;

    /**
     * The base document this one is related to, if any.
     */
    private Long baseSdeDocumentId;

    /**
     * Label type of this document.
     */
    private Integer labelTypeId;

    /**
     * Hash and signature of the document.
     */
    private DocHashSig hashSig;

    /**
     * Date at which the document was deleted.
     */
    private Date dateDeleted;

    /**
     * Notes on this document the current user has.
     */
    private Note[] notes;

    /**
     * Flags of this document for the current user.
     */
    private DocumentFlags flags;

    /**
     * Status of this document for the current user.
     */
    private DocStatus status;

    /**
     * Sort order of this document.
     */
    private Integer sortOrder;

    /**
     * Access rights this document can be accessed with by a specific user.
     */
    private ArrayList<SharedAccess> sharedAccesses;

    /**
     * These are the attribute names reported for a document. The content file, the S3 key, the
     * hash and signature, the notes, the flags and the sort order are not in this list.
     */
    private static final String[] attributeNames = {
        "DateCreated",
        "SenderSecSignId",
        "Name",
        "docStorageTypeId",
        "ContentLength",
        "folderId",
        "SdeMessageId",
        "BaseSdeDocumentId",
        "LabelTypeId",
        "dateDeleted",
    };

    /**
     * The document attributes are checked in a fixed order, and only the first failure is
     * reported.
     */
    @Override
    public void validate() throws LengthLimitException {
        // The sender ID is required and limited to 255 characters.
        String value = this.getSenderSecSignId();
        if (null == value)
            throw new LengthLimitException(this, "SenderSecSignId", BoErrorType.REQUIRED);
        if (value.length() > 255)
            throw new LengthLimitException(this, "SenderSecSignId", BoErrorType.TOO_LONG);

        value = this.getName();
        if (null == value)
            throw new LengthLimitException(this, "Name", BoErrorType.REQUIRED);
        if (value.length() > 255)
            throw new LengthLimitException(this, "Name", BoErrorType.TOO_LONG);

        if (null == this.getDocStorageTypeId())
            throw new LengthLimitException(this, "docStorageTypeId", BoErrorType.REQUIRED);

        // The content length must be set here, because createContent unboxes it for both the file
        // and the S3 content.
        if (null == this.getContentLength())
            throw new LengthLimitException(this, "contentLength", BoErrorType.REQUIRED);

        if (null == this.getFolderId())
            throw new LengthLimitException(this, "FolderId", BoErrorType.REQUIRED);

        if (null == this.getLabelTypeId())
            throw new LengthLimitException(this, "LabelTypeId", BoErrorType.REQUIRED);
    }

    public String getSenderSecSignId() {
        return this.senderSecSignId;
    }

    public void setSenderSecSignId(String senderSecSignId) {
        this.senderSecSignId = senderSecSignId;
    }

    public Long getDocStorageTypeId() {
        return this.docStorageTypeId;
    }

    public void setDocStorageTypeId(Long docStorageTypeId) {
        this.docStorageTypeId = docStorageTypeId;
    }

    /**
     * Create the document content from the content file or, if there is
     * none, from the S3 key.
     */
    public DocumentContent createContent() throws SecResultException {
        // Both content kinds are always created with inPlace set to false.
        final boolean inPlace = false;
        if (null != this.getContentFile()) {
            return new FileDocument(this.getContentFile(), this.getContentLength().longValue(),
                                      inPlace, null,
                                      this.getName(),
                                      this.getHashSigBytes(),
                                      newDefaultOptions());
        } else if (null != this.getContentS3Key()) {
            return new NamedDocument(this.getContentS3Key(), this.getContentLength().longValue(),
                                      inPlace, null,
                                      this.getName(),
                                      this.getHashSigBytes(),
                                      newDefaultOptions());
        }
        // With neither a file nor an S3 key set, the content cannot be created and a
        // SecResultException is thrown.
        throw new SecResultException("Could not get document content since neither a file nor a S3 key of its content were found.");
    }

    /**
     * Every content created here is given a new SHA-256 digest.
     */
    private static HashAlgorithm newDefaultOptions() {
        return new Sha256Digest();
    }

    /**
     * Without a hash and signature the content gets a null hash; otherwise it gets the bytes of
     * the stored document hash.
     */
    private final byte[] getHashSigBytes() {
        DocHashSig sig = this.getHashSig();
        return sig == null ? null : sig.getDocumentHash().getBytes();
    }

    public File getContentFile() {
        return this.contentFile;
    }

    public void setContentFile(File f) {
        this.contentFile = f;
    }

    public String getContentS3Key() {
        return this.contentS3Key;
    }

    public void setContentS3Key(String key) {
        this.contentS3Key = key;
    }

    public Long getContentLength() {
        return this.contentLength;
    }

    public void setContentLength(Long contentLength) {
        this.contentLength = contentLength;
    }

    public DocumentFlags getFlags() {
        return this.flags;
    }

    public void setFlags(DocumentFlags flags) {
        this.flags = flags;
    }

    public DocStatus getStatus() {
        return this.status;
    }

    public void setStatus(DocStatus status) {
        this.status = status;
    }

    public DocHashSig getHashSig() {
        return this.hashSig;
    }

    public void setHashSig(DocHashSig hashSig) {
        this.hashSig = hashSig;
    }

    public Long getFolderId() {
        return this.folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    public Long getSdeMessageId() {
        return this.sdeMessageId;
    }

    public void setSdeMessageId(Long sdeMessageId) {
        this.sdeMessageId = sdeMessageId;
    }

    public Long getBaseSdeDocumentId() {
        return this.baseSdeDocumentId;
    }

    public void setBaseSdeDocumentId(Long baseDocumentId) {
        this.baseSdeDocumentId = baseDocumentId;
    }

    public Integer getLabelTypeId() {
        return this.labelTypeId;
    }

    public void setLabelTypeId(Integer labelTypeId) {
        this.labelTypeId = labelTypeId;
    }

    public Integer getSortOrder() {
        return this.sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Date getDateDeleted() {
        return this.dateDeleted;
    }

    public void setDateDeleted(Date dateDeleted) {
        this.dateDeleted = dateDeleted;
    }

    /**
     * The list of shared accesses is created on the first add, so the getter returns null until
     * something has been added.
     */
    public void addSharedAccess(SharedAccess sa) {
        if (null == this.sharedAccesses)
            this.sharedAccesses = new ArrayList<>();
        this.sharedAccesses.add(sa);
    }

    public List<SharedAccess> getSharedAccesses() {
        return this.sharedAccesses;
    }

    /**
     * Set the notes on this document.
     */
    public void setNotes(Note[] notes) {
        this.notes = notes;
    }

    public Note[] getNotes() {
        return this.notes;
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }


    /** The number of the version among the versions of the document, as the portal service lists them; not stored. */
    private Integer version;
    /** The SecSign ID that stored the document, as the portal service knows it; not stored. */
    private String creator;

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    /** The base document as an object, as selection templates give it; not stored, so it does not restrict a selection. */
    private SdeDocument baseSdeDocument;

    public void setBaseSdeDocument(SdeDocument baseSdeDocument) {
        this.baseSdeDocument = baseSdeDocument;
    }

    /** When the object was created (attribute "DateCreated"). */
    private Date dateCreated;

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
