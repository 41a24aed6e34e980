/*
 * Stores a history entry for a document status on top of StatusHstry, which supplies the name,
 * status, changedAt, changedBy and comment fields. copyFrom fills those inherited fields and the
 * document fields here from a DocStatus. validate then checks the same required values that
 * DocStatus.validate checks, reached through the inherited getters. The attribute list is
 * identical to the DocStatus list, so both classes name the values the same way.
 */
package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.LengthLimitException;

public class DocStatusHstry extends StatusHstry {
	
	/**
	 * serial version uid
	 */
    private static final long serialVersionUID = 100002L;

    /**
     * Id des Dokuments
     * @category attributes
     */
    private Long sdeDocumentId;
    
    /**
     * Id des Basisdokuments
     * @category attributes
     */
    private Long baseSdeDocumentId;
    
    /**
     * Laenge des Dokumentes
     * @category attributes
     */
    private Long contentLength;

    /**
     * Folder Id aus dem das Dokument ist
     * @category attributes
     */
    private Long folderId;
    
    /**
     * Id der Message zu der dieses Dokument gehoert
     * @category attributes
     */
    private Long sdeMessageId;
    
    /**
     * @category attributes
     */
    private static final String[] attributeNames = {
    		"SdeDocumentId", "Name", "ContentLength", "FolderId", "SdeMessageId",
    		"BaseSdeDocumentId", "ChangedBySecSignId", "StatusChangeDate", "ChangeTypeId", "ChangeDetail"
    };
    
    @Override
    public boolean isPersistent() {
    	return false;
    }
    
    @Override
    public void validate() throws LengthLimitException {
        if (this.getSdeDocumentId() == null)
        	throw new LengthLimitException(this,
        			"sdeDocumentId",
        			BoErrorType.REQUIRED);
        String name = this.getName();
        if (name == null)
        	throw new LengthLimitException(this,
        			"name",
        			BoErrorType.REQUIRED);
        if (name.length() > 255)
        	throw new LengthLimitException(this,
        			"name",
        			BoErrorType.TOO_LONG);
        
        // The inherited status holds what copyFrom took from changedBySecSignId, so its failures
        // are reported under that DocStatus attribute name; the date and changedBy checks below
        // likewise use statusChangeDate and changeTypeId.
        String status = this.getStatus();
        if (status == null)
        	throw new LengthLimitException(this,
        			"changedBySecSignId",
        			BoErrorType.REQUIRED);
        if (status.length() > 255)
        	throw new LengthLimitException(this,
        			"changedBySecSignId",
        			BoErrorType.TOO_LONG);
        
        if (this.getChangedAt() == null)
        	throw new LengthLimitException(this,
        			"statusChangeDate",
        			BoErrorType.REQUIRED);
        
        if (this.getChangedBy() == null)
        	throw new LengthLimitException(this,
        			"changeTypeId",
        			BoErrorType.REQUIRED);
    }


	/**
	 * Gibt die Id des Basisdokuments zurück
	 * 
	 * @return Baseid oder null, falls es keine hat
	 */
	public Long getBaseSdeDocumentId() {
		return baseSdeDocumentId;
	}

	public void setBaseSdeDocumentId(Long baseSdeDocumentId) {
		this.baseSdeDocumentId = baseSdeDocumentId;
	}

	public Long getSdeDocumentId() {
		return sdeDocumentId;
	}

	public void setSdeDocumentId(Long sdeDocumentId) {
		this.sdeDocumentId = sdeDocumentId;
	}

	public Long getContentLength() {
		return contentLength;
	}

	public void setContentLength(Long contentLength) {
		this.contentLength = contentLength;
	}

	public Long getFolderId() {
		return folderId;
	}

	public void setFolderId(Long folderId) {
		this.folderId = folderId;
	}

	public Long getSdeMessageId() {
		return sdeMessageId;
	}

	public void setSdeMessageId(Long sdeMessageId) {
		this.sdeMessageId = sdeMessageId;
	}
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public int getOrder() {
		return 1;
	}
	
	/**
	 * docStatus must not be null, or the first getter call throws a NullPointerException. Every
	 * field that DocStatus.validate checks lands in a field checked here under the same rule, so a
	 * DocStatus that passed its own validate yields an entry that passes this validate.
	 */
	public void copyFrom(DocStatus docStatus) {
		this.sdeDocumentId		= docStatus.getSdeDocumentId();
		this.name				= docStatus.getName();
		this.contentLength		= docStatus.getContentLength();
		this.folderId			= docStatus.getFolderId();
		this.sdeMessageId		= docStatus.getSdeMessageId();
		this.baseSdeDocumentId	= docStatus.getBaseSdeDocumentId();
		// The mapping is not by name: status takes changedBySecSignId, changedAt takes
		// statusChangeDate, changedBy takes changeTypeId and comment takes changeDetail.
		this.status				= docStatus.getChangedBySecSignId();
		this.changedAt			= docStatus.getStatusChangeDate();
		this.changedBy			= docStatus.getChangeTypeId();
		this.comment			= docStatus.getChangeDetail();
	}

	
}
