package welroren.workflow.bo;

import java.util.HashMap;
import java.util.Map;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.WorkflDocBase;
import welroren.secsignersigg.DocumentTemplate;
import welroren.secsignersigg.LengthLimitException;

/**
 * This DTO class collects all attributes of a revsn document signature.
 */
public class WorkflRevsnDoc extends WorkflDocBase
{
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 20240829001L;
	
   private Long workflDocumentId;
   private Long dateCreated;
   private Long workflPfStepId;
   private Integer workflowDocIndex;
   private String portfolioId;
   private Integer workflDocTypeId;
   private String transactionId;
   private Boolean toBeVerified;
   private String externEmailAddr;
   private String documentName;
   private byte[] document;
   private String origDocName;
   private String docStoredFileName;
   private String note;
   private byte[] signature;
   private String signatureName;
   private Long documentSize;
   private Long signatureSize;
   
   /**
    * Names the attributes the BusinessObject base class handles for this type, in this order. They
    * need not match the field names one to one, so check both lists when adding or renaming a
    * field.
    */
   private static final String[] attributeNames = {"workflDocumentId", "dateCreated", "workflPfStepId", "workflowDocIndex", "portfolioId",
		   "transactionId", "workflDocTypeID", "externEmailAddr", "toBeVerified", "documentName", "origDocName", "document", "documentSize", 
		   "docStoredFileName", "note", "signatureName", "signature", "signatureSize", "sigStoredFileName", "timestamp"};

   private Map<Long, WorkflPfDocAccess> workflPfDocAccesses;
   private Long timestamp;

   /**
    * Kept on the object only; the revision table has no column for it.
    */
   private Long modifierId;
   
   /**
    * When set through setParent, several DocumentTemplate getters read from this object instead of
    * the local fields.
    */
   private WorkflDocBase delegate;

   /**
    * Returns the shared static array itself, so callers must not modify its contents.
    */
   @Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

/**
 * Only the value returned by getVersion is required, and it is the workflDocTypeId field. The
 * error is reported under the attribute name "WorkflDocTypeID".
 */
@Override
public void validate() throws LengthLimitException
{
	if ( getVersion() == null)
	{
		throw new LengthLimitException(this, "WorkflDocTypeID", BoErrorType.REQUIRED);
	}
}

/* (non-Javadoc)
 * @see welroren.secsignersigg.DocumentTemplate#getDocumentId()
 */
@Override
public Long getDocumentId() 
{
	return getWorkflDocumentId();
}
   
/**
* @return the workflDocumentId
*/
public Long getWorkflDocumentId() {
	return workflDocumentId;
}

/**
* @param workflDocumentId the workflDocumentId to set
*/
public void setWorkflDocumentId(Long workflDocumentId) {
	this.workflDocumentId = workflDocumentId;
}

/**
* @param workflPfStepId the workflPfStepId to set
*/
public void setWorkflPfStepId(Long workflPfStepId) {
	this.workflPfStepId = workflPfStepId;
}

/**
* @param workflowDocIndex the workflowDocIndex to set
*/
public void setWorkflowDocIndex(Integer workflowDocIndex) {
	this.workflowDocIndex = workflowDocIndex;
}

/* (non-Javadoc)
 * @see welroren.secsignersigg.DocumentTemplate#getOrgId()
 */
@Override
public Long getOrgId() {
	return dateCreated;
}

/**
* @param dateCreated the dateCreated to set
*/
public void setDateCreated(Long dateCreated) {
	this.dateCreated = dateCreated;
}

/**
* @param portfolioId the portfolioId to set
*/
public void setPortfolioId(String portfolioId) {
	this.portfolioId = portfolioId;
}

/* (non-Javadoc)
 * @see welroren.secsignersigg.DocumentTemplate#getVersion()
 */
@Override
public Integer getVersion() {
	return workflDocTypeId;
}

/* (non-Javadoc)
 * @see welroren.secsignersigg.DocumentTemplate#setVersion(java.lang.Integer)
 */
@Override
public void setVersion(Integer workflDocTypeId) {
	this.workflDocTypeId = workflDocTypeId;
}

/**
* @param transactionId the transactionId to set
*/
public void setTransactionId(String transactionId) {
	this.transactionId = transactionId;
}

/**
* @param toBeVerified the toBeVerified to set
*/
public void setToBeVerified(Boolean toBeVerified) {
	this.toBeVerified = toBeVerified;
}

/* (non-Javadoc)
 * @see welroren.secsignersigg.DocumentTemplate#getName()
 */
@Override
public String getName() {
	return externEmailAddr;
}

/**
* @param externEmailAddr the externEmailAddr to set
*/
public void setExternEmailAddr(String externEmailAddr) {
	this.externEmailAddr = externEmailAddr;
}

/* (non-Javadoc)
 * @see welroren.secsignersigg.DocumentTemplate#getDocumentName()
 */
@Override
public String getDocumentName() {
	return documentName;
}

/**
* @param documentName the documentName to set
*/
public void setDocumentName(String documentName) {
	this.documentName = documentName;
}

/* (non-Javadoc)
 * @see welroren.secsignersigg.DocumentTemplate#getDocumentData()
 */
@Override
public byte[] getDocumentData() 
{
	return document;
}

/**
* @param document the document to set
*/
public void setDocument(byte[] document) {
	this.document = document;
}

/* (non-Javadoc)
 * @see welroren.secsignersigg.DocumentTemplate#getRevision()
 */
@Override
public Long getRevision() {
	return delegate != null ? delegate.getRevision() : revision;
}

/* (non-Javadoc)
 * @see welroren.secsignersigg.DocumentTemplate#getStoredFileName()
 */
@Override
public String getStoredFileName() {
	return origDocName;
}

/**
* @param origDocName the origDocName to set
*/
public void setOrigDocName(String origDocName) {
	this.origDocName = origDocName;
}

/* (non-Javadoc)
 * @see welroren.secsignersigg.DocumentTemplate#getDescription()
 */
@Override
public String getDescription() {
	return docStoredFileName;
}

/**
* @param docStoredFileName the docStoredFileName to set
*/
public void setDocStoredFileName(String docStoredFileName) {
	this.docStoredFileName = docStoredFileName;
}

/* (non-Javadoc)
 * @see welroren.secsignersigg.DocumentTemplate#getLabel()
 */
@Override
public String getLabel() {
	return note;
}

/**
* @param note the note to set
*/
public void setNote(String note) {
	this.note = note;
}

/* (non-Javadoc)
 * @see welroren.secsignersigg.DocumentTemplate#getSignature()
 */
@Override
public byte[] getSignature() {
	return signature;
}

/**
* @param sig the signature to set
*/
public void setSignature(byte[] sig) {
	this.signature = sig;
}

/* (non-Javadoc)
 * @see welroren.secsignersigg.DocumentTemplate#getCode()
 */
@Override
public String getCode() {
	return signatureName;
}

/**
* @param signatureName the signatureName to set
*/
public void setSignatureName(String signatureName) {
	this.signatureName = signatureName;
}

/* (non-Javadoc)
 * @see welroren.secsignersigg.DocumentTemplate#getOwnerId()
 */
@Override
public Long getOwnerId() {
	return documentSize;
}

/**
* @param documentSize the documentSize to set
*/
public void setDocumentSize(Long documentSize) {
	this.documentSize = documentSize;
}

/* (non-Javadoc)
 * @see welroren.secsignersigg.DocumentTemplate#getSortIndex()
 */
@Override
public Long getSortIndex() {
	return signatureSize;
}

/**
* @param signatureSize the signatureSize to set
*/
public void setSignatureSize(Long signatureSize) {
	this.signatureSize = signatureSize;
}

/**
* @return the workflPfDocAccesses
*/
@Override
public Map<Long, WorkflPfDocAccess> getAccessMap() {
	return workflPfDocAccesses;
}

/**
 * Entries are keyed by the step id of the access object, so a second access for the same step
 * replaces the first. The map is created lazily on the first add.
 */
public void addDocAccess(WorkflPfDocAccess docAccess)
{
	if (workflPfDocAccesses == null) {
		workflPfDocAccesses = new HashMap<>();
	}
	workflPfDocAccesses.put(docAccess.getWorkflPfStepId(), docAccess);
}

/* (non-Javadoc)
 * @see welroren.secsignersigg.DocumentTemplate#getAccess(java.lang.Long)
 */
@Override
public WorkflPfDocAccess getAccess(Long workflPfStepId) {
	if (workflPfDocAccesses == null) return null;
	return workflPfDocAccesses.get(workflPfStepId);
}

/* (non-Javadoc)
 * @see welroren.secsignersigg.DocumentTemplate#getWorkflowId()
 */
@Override
public Long getWorkflowId() {
	return timestamp;
}

/* (non-Javadoc)
 * @see welroren.secsignersigg.DocumentTemplate#setWorkflowId(java.lang.Long)
 */
@Override
public void setWorkflowId(Long timestamp) {
	this.timestamp = timestamp;
}

/**
 * Always reports true, whatever the signature fields contain.
 */
@Override
public Boolean isSigned()
{
	return Boolean.TRUE;
}

/* (non-Javadoc)
 * @see welroren.secsignersigg.DocumentTemplate#isEnabled()
 */
@Override
public Boolean isEnabled() {
	return Boolean.FALSE;
}

/* (non-Javadoc)
 * @see welroren.secsignersigg.BusinessObject#toString()
 */
@Override
public String toString() {
	return super.toString() + " (" + getName() + ')';
}

/**
 * Instances of this type can never be deleted.
 */
@Override
public boolean isDeletable() {
	return false;
}

/**
 * Not supported
 */
@Override
public Long getCreatorId()
{
	throw new RuntimeException("WorkflRevsnDoc doesn't support forms");
}

/**
 * Not supported
 */
@Override
public Long getModifierId()
{
	throw new RuntimeException("WorkflRevsnDoc doesn't support form instances");
}

/**
 * Not supported
 */
@Override
public void setSortIndex(Long sortIndex) {
	throw new RuntimeException("WorkflRevsnDoc doesn't support form instances");
}

/* (non-Javadoc)
 * @see welroren.secsignersigg.DocumentTemplate#getParent()
 */
@Override
public WorkflDocBase getParent() 
{
	return delegate == null ? this : delegate;
}

/* (non-Javadoc)
 * @see welroren.secsignersigg.DocumentTemplate#setParent(welroren.secsignersigg.DocumentTemplate)
 */
@Override
public void setParent(DocumentTemplate parent) 
{
	// Every document template is a WorkflDocBase.
	this.delegate = (WorkflDocBase) parent;
}

/* (non-Javadoc)
 * @see welroren.secsignersigg.DocumentTemplate#getDocumentContent()
 */
@Override
public byte[] getDocumentContent()
{
	return delegate != null ? delegate.getDocumentContent() : getDocumentData();
}

/* (non-Javadoc)
 * @see welroren.secsignersigg.DocumentTemplate#getPath()
 */
@Override
public String getPath() 
{
	return delegate != null ? delegate.getPath() : getStoredFileName();
}

/**
 * Sets the time of the revision, kept in milliseconds.
 */
public void setTimestamp(java.util.Date timestamp) {
	this.timestamp = timestamp == null ? null : Long.valueOf(timestamp.getTime());
}

/**
 * Sets the user that made the revision.
 */
public void setModifierId(Long modifierId) {
	this.modifierId = modifierId;
}

	private String sigStoredFileName;

	public String getSigStoredFileName() {
		return sigStoredFileName;
	}

	public void setSigStoredFileName(String sigStoredFileName) {
		this.sigStoredFileName = sigStoredFileName;
	}

	private Boolean externallySigned;

	public Boolean getExternallySigned() {
		return externallySigned;
	}

	public void setExternallySigned(Boolean externallySigned) {
		this.externallySigned = externallySigned;
	}

	/** The stored file of the signature, or null when the signature is kept in the database. */
	public String getSignatureFileName() {
		return sigStoredFileName;
	}

	public void setWorkflDocTypeIdValue(Integer workflDocTypeId) {
		this.workflDocTypeId = workflDocTypeId;
	}

	/** The revision of the portfolio the document belongs to, used when the document has no parent. */
	private Long revision;

	public void setRevision(Long revision) {
		this.revision = revision;
	}

	public Long getDateCreated() {
		return dateCreated;
	}

	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}

	public Integer getWorkflowDocIndex() {
		return workflowDocIndex;
	}

	public String getPortfolioId() {
		return portfolioId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public Integer getWorkflDocTypeID() {
		return workflDocTypeId;
	}

	public void setWorkflDocTypeID(Integer workflDocTypeId) {
		this.workflDocTypeId = workflDocTypeId;
	}

	public String getExternEmailAddr() {
		return externEmailAddr;
	}

	public Boolean getToBeVerified() {
		return toBeVerified;
	}

	public String getOrigDocName() {
		return origDocName;
	}

	public byte[] getDocument() {
		return document;
	}

	public Long getDocumentSize() {
		return documentSize;
	}

	public String getDocStoredFileName() {
		return docStoredFileName;
	}

	public String getNote() {
		return note;
	}

	public String getSignatureName() {
		return signatureName;
	}

	public Long getSignatureSize() {
		return signatureSize;
	}

	public java.util.Date getTimestamp() {
		return timestamp == null ? null : new java.util.Date(timestamp);
	}
}
