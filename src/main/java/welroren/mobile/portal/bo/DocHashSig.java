package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.ByteKey;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * jeder Eintrag entspricht einer Zeile in der Tabelle DocHashSig
 */
public class DocHashSig extends BusinessObject {
	
	/**
	 * serial version uid
	 */
    private static final long serialVersionUID = 100001L;

    /**
     * @category attributes
     * Id des SDEDokumentes, das gehasht wurde
     */
    private Long sdeDocumentId;
    
    /**
     * @category attributes
     * Hash, der ueber das Dokument sdeDocumentId berechnet wurde
     */
    private ByteKey documentHash;
    
    /**
     * @category attributes
     * index der Signatur
     */
    private Long signatureId;

    /**
     * @category attributes
     */
    private Date sigCreated;
    
    /**
     * @category attributes
     */
    private String sigCertSerial;
    
    /**
     * @category attributes
     */
    private String sigCertSubject;
    
    /**
     * @category attributes
     */
    private String sigCertIssuer;
    
    /**
     * @category attributes
     */
    private Boolean sigVerified;
    
    /**
     * @category attributes
     */
    private Boolean isEncrypted;
    
    /**
     * @category attributes
     */
    private EncrDocReceiver[] encrDocReceivers;

    /**
     * Signature value uploaded with the document, if any
     */
    private ByteKey signature;
    
    /**
     * @category attributes
     */
    private static final String[] attributeNames = {
    	"sdeDocumentId",
    	"documentHash",
    	"dateCreated",
    	"signatureId",
    	"sigCreated",
    	"sigCertSerial",
    	"sigCertSubject",
    	"sigCertIssuer",
    	"sigVerified",
    	"isEncrypted",
    };
    
    /**
     * Only the document id and the hash are required; all signature fields may stay null.
     */
    @Override
    public void validate() throws LengthLimitException {
        if (this.getSdeDocumentId() == null)
        	throw new LengthLimitException(this,
        			"sdeDocumentId",
        			BoErrorType.REQUIRED);
        
        // Only a null hash fails here; the content of the ByteKey is not checked.
        if (this.getDocumentHash() == null)
        	throw new LengthLimitException(this,
        			"documentHash",
        			BoErrorType.REQUIRED);
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getSdeDocumentId() {
        return sdeDocumentId;
    }

    public void setSdeDocumentId(Long sdeDocumentId) {
        this.sdeDocumentId = sdeDocumentId;
    }

    public ByteKey getDocumentHash() {
        return documentHash;
    }

    public void setDocumentHash(ByteKey documentHash) {
        this.documentHash = documentHash;
    }

    public Long getSignatureId() {
        return signatureId;
    }

    public void setSignatureId(Long signatureId) {
        this.signatureId = signatureId;
    }

    public void setSigCreated(Date sigCreated) {
        this.sigCreated = sigCreated;
    }

    public void setSigCertSerial(String sigCertSerial) {
        this.sigCertSerial = sigCertSerial;
    }

    public void setSigCertSubject(String sigCertSubject) {
        this.sigCertSubject = sigCertSubject;
    }
    
    public void setSigCertIssuer(String sigCertIssuer) {
        this.sigCertIssuer = sigCertIssuer;
    }

    public void setSigVerified(Boolean sigVerified) {
        this.sigVerified = sigVerified;
    }

	public Boolean getIsEncrypted() {
		return isEncrypted;
	}

	public void setIsEncrypted(Boolean isEncrypted) {
		this.isEncrypted = isEncrypted;
	}

	/**
	 * The receivers are not in attributeNames, so they are carried alongside the attributes and
	 * not as one.
	 */
	public EncrDocReceiver[] getEncrDocReceivers() {
		return encrDocReceivers;
	}

	public void setEncrDocReceivers(EncrDocReceiver[] encrDocReceivers) {
		this.encrDocReceivers = encrDocReceivers;
	}

	/**
	 * The signature value that came with the uploaded document. Like the receivers it is not in
	 * attributeNames, so it is carried alongside the attributes and not stored as one.
	 */
	public ByteKey getSignature() {
		return signature;
	}

	public void setSignature(ByteKey signature) {
		this.signature = signature;
	}
}
