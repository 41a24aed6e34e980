/*
 * Records one document's state in a workflow history entry. This covers its name and hash, the
 * signing time and signature details, hash values read back from the signature, and ids of stored
 * documents. validate requires a name, a hash and the invalidated flag, and it caps the lengths of
 * the text fields. Further document and signer details are kept alongside but are not in the
 * attribute list.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class WorkflDocHistory extends BusinessObject {
	private static final long serialVersionUID = 20240905001L;
	private Long workflowHistoryId;
	private Boolean wflStepDocSign;
	private Boolean wflStepDocAccess;
	private Long workflDocPatternId;
	private String documentNote;
	private String documentName;
	private String origDocName;
	private String documentHash;
	private String documentHashAlg;
	/**
	 * This is a Boolean object, but validate requires it, so null fails while false passes.
	 */
	private Boolean invalidated;
	/**
	 * A mutable java.util.Date; the getter and setter pass the same instance in and out.
	 */
	private Date signingTime;
	private String signatureName;
	private String signatureHash;
	private String signatureHashAlg;
	private String hashFromSig;
	private String hashAlgFromSig;
	private Integer signatureTypeId;
	private Long documentId;
	private String pdfDocumentId;
	
	/**
	 * invalidated comes after the signature fields here even though its field is declared earlier.
	 * defAttributes returns this list's order, not the field order.
	 */
	private static final String[] attributeNames = {
			"workflowHistoryId",
			"wflStepDocSign",
			"wflStepDocAccess",
			"workflDocPatternId",
			"documentNote",
			"documentName",
			"origDocName",
			"documentHash",
			"documentHashAlg",
			"signingTime",
			"signatureName",
			"signatureHash",
			"signatureHashAlg",
			"invalidated",
			"hashFromSig",
			"hashAlgFromSig",
			"signatureTypeId",
			"documentId",
			"pdfDocumentId"
	};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws LengthLimitException {
		String documentName = getDocumentName();
		if (documentName == null) {
			throw new LengthLimitException(this, "documentName", BoErrorType.REQUIRED);
		}
		// The length is read only after the null check, so it cannot throw NullPointerException;
		// 256 characters fail.
		if (documentName.length() > 255) {
			throw new LengthLimitException(this, "documentName", BoErrorType.TOO_LONG, 255);
		}
		
		String documentHash = getDocumentHash();
		if (documentHash == null) {
			throw new LengthLimitException(this, "documentHash", BoErrorType.REQUIRED);
		}
		if (documentHash.length() > 255) {
			throw new LengthLimitException(this, "documentHash", BoErrorType.TOO_LONG, 255);
		}
		
		String signatureName = getSignatureName();
		// A null signature name is accepted; only the length of a present value is bounded.
		if (signatureName != null) {
			if (signatureName.length() > 255) {
				throw new LengthLimitException(this, "signatureName", BoErrorType.TOO_LONG, 255);
			}
		}
		String signatureHash = getSignatureHash();
		if (signatureHash != null) {
			if (signatureHash.length() > 255) {
				throw new LengthLimitException(this, "signatureHash", BoErrorType.TOO_LONG, 255);
			}
		}
		// hashAlgFromSig, documentHashAlg and signatureHashAlg get no length check in validate.
		String hashFromSig = getHashFromSig();
		if (hashFromSig != null) {
			if (hashFromSig.length() > 255) {
				throw new LengthLimitException(this, "hashFromSig", BoErrorType.TOO_LONG, 255);
			}
		}
		
		String documentNote = getDocumentNote();
		// A note of 4001 characters fails; null passes.
		if (documentNote != null) {
			if (documentNote.length() > 4000) {
				throw new LengthLimitException(this, "documentNote", BoErrorType.TOO_LONG, 4000);
			}
		}
		// Even a record whose strings are all valid fails here if invalidated was never set.
		if (getInvalidated() == null) {
			throw new LengthLimitException(this, "invalidated", BoErrorType.REQUIRED);
		}
	}
	
	public Long getWorkflowHistoryId() {
		return workflowHistoryId;
	}
	public void setWorkflowHistoryId(Long workflowHistoryId) {
		this.workflowHistoryId = workflowHistoryId;
	}
	public Boolean getWflStepDocSign() {
		return wflStepDocSign;
	}
	public void setWflStepDocSign(Boolean wflStepDocSign) {
		this.wflStepDocSign = wflStepDocSign;
	}
	public Boolean getWflStepDocAccess() {
		return wflStepDocAccess;
	}
	public void setWflStepDocAccess(Boolean wflStepDocAccess) {
		this.wflStepDocAccess = wflStepDocAccess;
	}
	public Long getWorkflDocPatternId() {
		return workflDocPatternId;
	}
	public void setWorkflDocPatternId(Long workflDocPatternId) {
		this.workflDocPatternId = workflDocPatternId;
	}
	
	public String getDocumentNote() {
		return documentNote;
	}
	public void setDocumentNote(String documentNote) {
		this.documentNote = documentNote;
	}
	public String getDocumentName() {
		return documentName;
	}
	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}
	public void setOrigDocName(String origDocName) {
		this.origDocName = origDocName;
	}
	public String getDocumentHash() {
		return documentHash;
	}
	public void setDocumentHash(String documentHash) {
		this.documentHash = documentHash;
	}
	public void setDocumentHashAlg(String documentHashAlg) {
		this.documentHashAlg = documentHashAlg;
	}
	public Boolean getInvalidated() {
		return invalidated;
	}
	public void setInvalidated(Boolean invalidated) {
		this.invalidated = invalidated;
	}
	/**
	 * Returns the stored Date itself, so changing it changes this record.
	 */
	public Date getSigningTime() {
		return signingTime;
	}
	public void setSigningTime(Date signingTime) {
		this.signingTime = signingTime;
	}
	public String getSignatureName() {
		return signatureName;
	}
	public void setSignatureName(String signatureName) {
		this.signatureName = signatureName;
	}
	public String getSignatureHash() {
		return signatureHash;
	}
	public void setSignatureHash(String signatureHash) {
		this.signatureHash = signatureHash;
	}
	public void setSignatureHashAlg(String signatureHashAlg) {
		this.signatureHashAlg = signatureHashAlg;
	}
	public String getHashFromSig() {
		return hashFromSig;
	}
	public void setHashFromSig(String hashFromSig) {
		this.hashFromSig = hashFromSig;
	}
	public String getHashAlgFromSig() {
		return hashAlgFromSig;
	}
	public void setHashAlgFromSig(String hashAlgFromSig) {
		this.hashAlgFromSig = hashAlgFromSig;
	}
	public void setSignatureTypeId(Integer signatureTypeId) {
		this.signatureTypeId = signatureTypeId;
	}
	public Long getDocumentId() {
		return documentId;
	}
	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}
	public String getPdfDocumentId() {
		return pdfDocumentId;
	}
	public void setPdfDocumentId(String pdfDocumentId) {
		this.pdfDocumentId = pdfDocumentId;
	} 

	/**
	 * Recorded by the workflow history recorder; the table has no columns for them.
	 */
	private String mimeType;
	private String title;
	private Long documentSize;
	private String signerCertificate;
	private String signerCertDigestAlgorithm;
	private Integer cmsVersion;

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDocumentSize(Long documentSize) {
		this.documentSize = documentSize;
	}

	public void setSignerCertificate(String signerCertificate) {
		this.signerCertificate = signerCertificate;
	}

	public void setSignerCertDigestAlgorithm(String signerCertDigestAlgorithm) {
		this.signerCertDigestAlgorithm = signerCertDigestAlgorithm;
	}

	public void setCmsVersion(Integer cmsVersion) {
		this.cmsVersion = cmsVersion;
	}

	/**
	 * The getters for origDocName, documentHashAlg, signatureHashAlg and signatureTypeId sit apart
	 * from their setters; each returns the stored field unchanged.
	 */
	public String getOrigDocName() {
		return origDocName;
	}

	public String getDocumentHashAlg() {
		return documentHashAlg;
	}

	public String getSignatureHashAlg() {
		return signatureHashAlg;
	}

	public Integer getSignatureTypeId() {
		return signatureTypeId;
	}
}
