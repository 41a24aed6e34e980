/*
 * Holds one document of a running workflow portfolio: its current, original and signed bytes, its
 * names and stored file names, its dates and status flags, and its access entries for each step.
 * Most WorkflDocBase accessors are answered from fields of this class, so an interface getter and
 * a plainly named getter often read the same field, and setters under both kinds of name write it.
 * Access rights are kept in a map keyed by portfolio step id. addAccess fills that map, and
 * getAccess and getAccessMap read it. validate only caps the description and note lengths. Every
 * object reports itself as temporary and as its own parent.
 */
package welroren.workflow.bo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.DocumentTemplate;
import welroren.secsignersigg.WorkflDocBase;
import welroren.secsignersigg.LengthLimitException;

public class WorkflDocument extends WorkflDocBase
{
    private static final long serialVersionUID = 20240829001L;
    private String description;
    private String documentName; // name
    /**
     * Read by getDocumentContent, getContent and getDocument; setDocument and setContent both
     * replace it.
     */
    private byte[] document; // document data
    /**
     * Returned by getNote and by getPath; validate caps it at 4000 characters.
     */
    private String note;
    /**
     * Returned by both getFormInstanceId and getRevision; setFormInstanceId is the only writer.
     */
    private Long formInstanceId;
    private String origDocName;
    /**
     * Returned by getDocumentData and by getOrigDocument.
     */
    private byte[] origDocument;
    private String origDocStoredFile;
    private String docStoredFileName;
    /**
     * Written by both setSignedDocument and setSignature, and read by getSignature and
     * getCurrentContent.
     */
    private byte[] signedDocument; // signed file
    /**
     * Shared by getDateCreated, setDateCreated, getOwnerId and setOwnerId.
     */
    private Long dateCreated;
    /**
     * Also backs getVersion and setVersion, so setting a version changes the reported size, and
     * setting the size changes the version.
     */
    private Long documentSize;
    /**
     * Read by getModifiedBy and by getStoredFileName.
     */
    private String modifiedBy;
    /**
     * Shared by getTimestamp, setTimestamp, getModifierId and setSortIndex. getSortIndex reads
     * dateInvalidated instead, so a value stored through setSortIndex is read back through
     * getModifierId or getTimestamp.
     */
    private Long timestamp;
    /**
     * Returned by both getOrgId and getPortfolioId; setPortfolioId is the only writer.
     */
    private Long portfolioId;
    /**
     * Backs getWorkflowId, setWorkflowId, getWorkflDocPatternId and setWorkflDocPatternId alike.
     */
    private Long workflDocPatternId;// ref to workfl
    private Integer workflowDocIndex;
    /**
     * Returned by both isEnabled and isInvalidated, and it can be null until setInvalidated is
     * called.
     */
    private Boolean invalidated;
    private Long dateInvalidated;
    private String sealSigAnnotation;
    private Date dateChanged;
    /**
     * Returned by both isSigned and getToBeSigned, so either can return null.
     */
    private Boolean toBeSigned;
    private Integer workflDocTypeId;

    /**
     * The same array instance is returned by every call to defAttributes, so writing into it
     * changes the list for every document.
     */
    private final static String[] attributeNames = {
            "workflowDocIndex", "workflDocPatternId", "portfolioId", "toBeSigned",
            "signatureName", "signature", "signaturesize", "sigStoredFileName", "timestamp",
            "formInstanceId", "workflDocTypeId", "dateCreated", "description", "note",
            "documentName", "origDocName", "document",
            "origDocument", "origDocStoredFile", "bulkSignDoc", "documentSize", "docStoredFileName", "dateChanged",
            "modifiedBy", "invalidated", "dateInvalidated", "sealSigAnnotation",
            "sourceDocumentId", "documentStatus", "directDiskstore", "signatureDiskstore", "sigAnnotations", "contentType", "originalContentType", "pdfState", "downloadAllowed", "parentDocumentId", "storagePath", "filePath"
    };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LengthLimitException {
        var s = getDescription();
        if (s != null && s.length() > 255) {
            throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG, 255);
        }
        s = getNote();
        if (s != null && s.length() > 4000) {
            throw new LengthLimitException(this, "Note", BoErrorType.TOO_LONG, 4000);
        }

    }

    @Override
    public Long getDocumentId() {
        return getId();
    }

    public Integer getWorkflowDocIndex() {
        return workflowDocIndex;
    }

    public void setWorkflowDocIndex(Integer workflowDocIndex) {
        this.workflowDocIndex = workflowDocIndex;
    }

    @Override
    public Long getWorkflowId() {
        return workflDocPatternId;
    }

    @Override
    public void setWorkflowId(Long workflowId) {
        this.workflDocPatternId = workflowId;
    }

    @Override
    public Long getOrgId() {
        return portfolioId;
    }

    public void setPortfolioId(Long portfolioId) {
        this.portfolioId = portfolioId;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDocDescription(String description) {
        this.description = description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Boolean isSigned() {
        return toBeSigned;
    }

    public void setToBeSigned(Boolean toBeSigned) {
        this.toBeSigned = toBeSigned;
    }

    @Override
    public String getName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    @Override
    public String getDocumentName() {
        return documentName;
    }

    public void setOrigDocName(String origDocName) {
        this.origDocName = origDocName;
    }

    @Override
    public byte[] getDocumentContent() {
        return document;
    }

    public void setDocument(byte[] document) {
        this.document = document;
    }

    @Override
    public Long getRevision() {
        return formInstanceId;
    }

    public void setFormInstanceId(Long revision) {
        formInstanceId = revision;
    }

    @Override
    public String getPath() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public byte[] getDocumentData() {
        return origDocument;
    }

    @Override
    public Integer getVersion() {
        if (documentSize == null) {
            return null;
        }
        return Math.toIntExact(documentSize);
    }

    @Override
    public void setVersion(Integer version) {
        documentSize = version.longValue();
    }

    public void setOrigDocument(byte[] origDocument) {
        this.origDocument = origDocument;
    }

    @Override
    public String getStoredFileName() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    @Override
    public String getLabel() {
        return origDocStoredFile;
    }

    public void setOrigDocStoredFile(String origDocStoredFile) {
        this.origDocStoredFile = origDocStoredFile;
    }

    @Override
    public byte[] getSignature() {
        return signedDocument;
    }

    public void setSignedDocument(byte[] signedDocument) {
        this.signedDocument = signedDocument;
    }

    public void setSignature(byte[] signature) {
        this.signedDocument = signature;
    }

    @Override
    public String getCode() {
        return docStoredFileName;
    }

    public void setDocStoredFileName(String docStoredFileName) {
        this.docStoredFileName = docStoredFileName;
    }

    @Override
    public Long getCreatorId() {
        throw new RuntimeException("WorkflDocument doesn't support forms");
    }

    @Override
    public Long getModifierId() {
        return timestamp;
    }

    @Override
    public void setSortIndex(Long modificationDate) {
        this.timestamp = modificationDate;
    }

    /**
     * Created by addAccess on first use, so it stays null until an access is added, and
     * getAccessMap returns null rather than an empty map before that.
     */
    private Map<Long, WorkflPfDocAccess> accesses;

    @Override
    public Map<Long, WorkflPfDocAccess> getAccessMap() {
        return accesses;
    }

    /**
     * The map is keyed by the access's step id, so a second access for the same step replaces the
     * first. A null step id is kept as a key, because HashMap allows one null key. A null access
     * throws NullPointerException when its step id is read.
     */
    public void addAccess(WorkflPfDocAccess access) {
        if (accesses == null)
            accesses = new HashMap<Long, WorkflPfDocAccess>();
        accesses.put(access.getWorkflPfStepId(), access);
    }

    @Override
    public WorkflPfDocAccess getAccess(Long stepId) {
        // Returns null both when no access was ever added and when the given step has none, so
        // callers cannot tell the two cases apart.
        if (accesses == null)
            return null;
        return accesses.get(stepId);
    }

    @Override
    public Long getOwnerId() {
        return dateCreated;
    }

    public void setDateCreated(Long creationDate) {
        this.dateCreated = creationDate;
    }

    @Override
    public Long getSortIndex() {
        return dateInvalidated;
    }

    public void setDateInvalidated(Long dateInvalidated) {
        this.dateInvalidated = dateInvalidated;
    }

    public String getSealSigAnnotation() {
        return sealSigAnnotation;
    }

    public void setSealSigAnnotation(String sealSigAnnotation) {
        this.sealSigAnnotation = sealSigAnnotation;
    }

    @Override
    public Boolean isEnabled() {
        return invalidated;
    }

    public Boolean isInvalidated() {
        return invalidated;
    }

    public void setInvalidated(Boolean invalidated) {
        this.invalidated = invalidated;
    }

    /**
     * The type of the document, see {@link welroren.secsignersigg.WorkflDocTypeDao}.
     */
    public Integer getWorkflDocTypeId() {
        return workflDocTypeId;
    }

    public void setWorkflDocTypeId(Integer workflDocTypeId) {
        this.workflDocTypeId = workflDocTypeId;
    }

    public void setDateChanged(Date dateChanged) {
        this.dateChanged = dateChanged;
    }

    @Override
    public String toString() {
        return super.toString() + " (" + getName() + ')';
    }

    @Override
    public boolean isTemporary() {
        // Every WorkflDocument reports itself as temporary, whatever its other fields hold.
        return true;
    }

    /**
     * Being primitive, it starts false, so isDeletable returns false until setBulkSign(true) is
     * called; it is separate from the bulkSignDoc Boolean.
     */
    private boolean bulkSign;

    @Override
    public boolean isDeletable() {
        return bulkSign;
    }

    public void setBulkSign(boolean bulkSign) {
        this.bulkSign = bulkSign;
    }

    @Override
    public WorkflDocBase getParent() {
        return this;
    }

    @Override
    public void setParent(DocumentTemplate parent) {

    }

    private Long sourceDocumentId; // document this one was copied from
    private Integer documentStatus;
    private String directDiskstore; // storage file of the document
    private String signatureDiskstore; // storage file of the signed document
    private WorkflDocument returnFields; // fields a query by example returns

    public Long getSourceDocumentId() {
        return sourceDocumentId;
    }

    public void setSourceDocumentId(Long sourceDocumentId) {
        this.sourceDocumentId = sourceDocumentId;
    }

    public Integer getDocumentStatus() {
        return documentStatus;
    }

    public void setDocumentStatus(Integer documentStatus) {
        this.documentStatus = documentStatus;
    }

    /**
     * Sets the value that {@link #getOwnerId()} reads.
     */
    public void setOwnerId(Long ownerId) {
        this.dateCreated = ownerId;
    }

    /**
     * The document as uploaded.
     */
    public byte[] getContent() {
        return document;
    }

    /**
     * The current state of the document: the signed file, null while none exists.
     */
    public byte[] getCurrentContent() {
        return signedDocument;
    }

    public String getDirectDiskstore() {
        return directDiskstore;
    }

    public void setDirectDiskstore(String directDiskstore) {
        this.directDiskstore = directDiskstore;
    }

    public String getSignatureDiskstore() {
        return signatureDiskstore;
    }

    public void setSignatureDiskstore(String signatureDiskstore) {
        this.signatureDiskstore = signatureDiskstore;
    }

    public WorkflDocument getReturnFields() {
        return returnFields;
    }

    public void setReturnFields(WorkflDocument returnFields) {
        this.returnFields = returnFields;
    }

    private String sigAnnotations;

    public String getSigAnnotations() {
        return sigAnnotations;
    }

    public void setSigAnnotations(String sigAnnotations) {
        this.sigAnnotations = sigAnnotations;
    }

    private Integer pdfState;

    public Integer getPdfState() {
        return pdfState;
    }

    public void setPdfState(Integer pdfState) {
        this.pdfState = pdfState;
    }

    private Boolean downloadAllowed;

    public Boolean getDownloadAllowed() {
        return downloadAllowed;
    }

    public void setDownloadAllowed(Boolean downloadAllowed) {
        this.downloadAllowed = downloadAllowed;
    }

    private Long parentDocumentId;

    public Long getParentDocumentId() {
        return parentDocumentId;
    }

    public void setParentDocumentId(Long parentDocumentId) {
        this.parentDocumentId = parentDocumentId;
    }

    private String storagePath;

    public String getStoragePath() {
        return storagePath;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    private String filePath;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setWorkflDocPatternId(Long workflDocPatternId) {
        this.workflDocPatternId = workflDocPatternId;
    }

    public void setContent(welroren.secsignersigg.DocumentContent content) {
        // A null content clears the stored bytes rather than keeping the old ones; otherwise the
        // array the content returns is stored as the document.
        this.document = content != null ? content.getContent() : null;
    }

    private Integer documentIndexDefault;

    public Integer getDocumentIndexDefault() {
        return documentIndexDefault;
    }

    public void setDocumentIndexDefault(Integer documentIndexDefault) {
        this.documentIndexDefault = documentIndexDefault;
    }

    /**
     * Plain values listed in attributeNames, each reached only through its own getter and setter.
     */
    private String signatureName;
    private Long signaturesize;
    private String sigStoredFileName;
    private Boolean bulkSignDoc;
    private String contentType;
    private String originalContentType;

    public Long getWorkflDocPatternId() {
        return workflDocPatternId;
    }

    public Long getPortfolioId() {
        return portfolioId;
    }

    public Boolean getToBeSigned() {
        return toBeSigned;
    }

    public String getSignatureName() {
        return signatureName;
    }

    public void setSignatureName(String signatureName) {
        this.signatureName = signatureName;
    }

    public Long getSignaturesize() {
        return signaturesize;
    }

    public void setSignaturesize(Long signaturesize) {
        this.signaturesize = signaturesize;
    }

    public String getSigStoredFileName() {
        return sigStoredFileName;
    }

    public void setSigStoredFileName(String sigStoredFileName) {
        this.sigStoredFileName = sigStoredFileName;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getFormInstanceId() {
        return formInstanceId;
    }

    public Long getDateCreated() {
        return dateCreated;
    }

    public String getNote() {
        return note;
    }

    public String getOrigDocName() {
        return origDocName;
    }

    public byte[] getDocument() {
        return document;
    }

    public byte[] getOrigDocument() {
        return origDocument;
    }

    public String getOrigDocStoredFile() {
        return origDocStoredFile;
    }

    public Boolean getBulkSignDoc() {
        return bulkSignDoc;
    }

    public void setBulkSignDoc(Boolean bulkSignDoc) {
        this.bulkSignDoc = bulkSignDoc;
    }

    public Long getDocumentSize() {
        return documentSize;
    }

    public void setDocumentSize(Long documentSize) {
        this.documentSize = documentSize;
    }

    public String getDocStoredFileName() {
        return docStoredFileName;
    }

    public Date getDateChanged() {
        return dateChanged;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public Long getDateInvalidated() {
        return dateInvalidated;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getOriginalContentType() {
        return originalContentType;
    }

    public void setOriginalContentType(String originalContentType) {
        this.originalContentType = originalContentType;
    }
}
