/*
 * Holds one archived document: the ids of its portfolio and workflow document, its name and
 * content bytes, a download counter, two signature flags, the signature bytes and a verification
 * report. defAttributes gives the base class a fixed list of attribute names, and validate checks
 * the required fields. The getters and setters have no logic linking one field to another. The
 * order of the checks in validate therefore decides which error a caller sees first.
 */
package welroren.archive.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * In der Tabelle Documents werden die archivierten Dokumente und die
 * Vorgangsdaten abgespeichert, die signiert und mit einem Zeitstempel versehen sind.
 * 
 */
public class ArchDocument extends BusinessObject {	
	private static final long serialVersionUID = 20220502001L;
	
	private Long archPortfolioId;
	private Long workflDocumentId;
	private String documentName;
	/**
	 * The getter returns this array itself, not a copy, so changes a caller makes to it show up in
	 * the object.
	 */
	private byte[] document;
	private Long docDownloadCount;
	private Boolean hasSignature;
	private Boolean signaturesValid;
	private byte[] signatures;
	private byte[] validationRepDoc; // Signatur- und Zeitstempel-Verifikationsbericht

	public ArchDocument() {
	}

    /**
     * Each capitalised name has a getter and setter pair in this class, e.g. "DocDownloadCount"
     * goes with getDocDownloadCount and setDocDownloadCount.
     */
    private static final String[] attributeNames = {
    	"ArchPortfolioId",
	    "WorkflDocumentId",
	    "DocumentName",
	    "Document",
	    "DocDownloadCount",
	    "HasSignature",
	    "SignaturesValid",
	    "Signatures",
	    "ValidationRepDoc"
    };

    @Override
    public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException {
		// The checks run in field order and stop at the first failure. An object with neither a
		// portfolio id nor a name reports only ArchPortfolioId as REQUIRED.
		if (getArchPortfolioId() == null) {
			throw new LengthLimitException(this, "ArchPortfolioId", BoErrorType.REQUIRED);
		}
		if (getWorkflDocumentId() == null) {
			throw new LengthLimitException(this, "WorkflDocumentId", BoErrorType.REQUIRED);
		}
		String docName = getDocumentName();
		if (docName == null) {
			throw new LengthLimitException(this, "DocumentName", BoErrorType.REQUIRED);
		} else if (docName.length() > 255) {
			throw new LengthLimitException(this, "DocumentName", BoErrorType.TOO_LONG);
		}
		// Only null is rejected, so an empty byte array passes. The count and signature fields are
		// not checked here.
		if (getDocument() == null) {
			throw new LengthLimitException(this, "Document", BoErrorType.REQUIRED);
		}
	}

	public Long getArchPortfolioId() {
		return archPortfolioId;
	}

	public void setArchPortfolioId(Long archPortfolioId) {
		this.archPortfolioId = archPortfolioId;
	}

	public Long getWorkflDocumentId() {
		return workflDocumentId;
	}

	public void setWorkflDocumentId(Long workflDocumentId) {
		this.workflDocumentId = workflDocumentId;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public byte[] getDocument() {
		return document;
	}

	public void setDocument(byte[] document) {
		this.document = document;
	}

	public Long getDocDownloadCount() {
		return docDownloadCount;
	}

	public void setDocDownloadCount(Long docDownloadCount) {
		this.docDownloadCount = docDownloadCount;
	}

	public Boolean getHasSignature() {
		return hasSignature;
	}

	public void setHasSignature(Boolean hasSignature) {
		this.hasSignature = hasSignature;
	}

	public void setSignaturesValid(Boolean signaturesValid) {
		this.signaturesValid = signaturesValid;
	}

	public byte[] getSignatures() {
		return signatures;
	}

	public void setSignatures(byte[] signatures) {
		this.signatures = signatures;
	}

	public byte[] getValidationRepDoc() {
		return validationRepDoc;
	}

	public void setValidationRepDoc(byte[] validationRepDoc) {
		this.validationRepDoc = validationRepDoc;
	}


	public Boolean getSignaturesValid() {
		return signaturesValid;
	}
}
