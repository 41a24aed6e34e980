/*
 * Describes the status of one document: its id, name, size, folder, message and base document, who
 * changed it, when, the change type id and a detail text. validate checks the required fields,
 * defAttributes lists the attributes, and isPersistent reports false. DocStatusHstry.copyFrom
 * reads every getter here to build a history entry, so a field added here is only carried into
 * history if copyFrom is extended too.
 */
package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class DocStatus extends BusinessObject {
	
	/**
	 * serial version identifier
	 */
    private static final long serialVersionUID = 100001L;

    /**
     * @category attributes
     */
    private Long sdeDocumentId;
    
    /**
     * @category attributes
     */
    private Long contentLength;

    /**
     * @category attributes
     */
    private Long folderId;
    
    /**
     * @category attributes
     */
    private Long sdeMessageId;
    
    /**
     * @category attributes
     */
    private Long baseSdeDocumentId;
    
    /**
     * @category attributes
     */
    private String changedBySecSignId;
    
    /**
     * @category attributes
     */
    private Date statusChangeDate;
    
    /**
     * @category attributes
     */
    private Long changeTypeId;
    
    /**
     * @category attributes
     */
    private String changeDetail;
    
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
        // The checks run in a fixed order and stop at the first failure, so an object missing both
        // sdeDocumentId and name reports only sdeDocumentId.
        if (this.getSdeDocumentId() == null)
        	throw new LengthLimitException(this,
        			"sdeDocumentId",
        			BoErrorType.REQUIRED);
        // Name is not a field of this class; it comes through the inherited getName and must be
        // non-null and at most 255 characters.
        String name = this.getName();
        if (name == null)
        	throw new LengthLimitException(this,
        			"name",
        			BoErrorType.REQUIRED);
        if (name.length() > 255)
        	throw new LengthLimitException(this,
        			"name",
        			BoErrorType.TOO_LONG);
        
        // The same rule holds for changedBySecSignId: a 300-character value fails with TOO_LONG,
        // while an empty string passes, since only null and length are tested.
        String changedBySecSignId = this.getChangedBySecSignId();
        if (changedBySecSignId == null)
        	throw new LengthLimitException(this,
        			"changedBySecSignId",
        			BoErrorType.REQUIRED);
        if (changedBySecSignId.length() > 255)
        	throw new LengthLimitException(this,
        			"changedBySecSignId",
        			BoErrorType.TOO_LONG);
        
        // Of the remaining fields only the date and the change type id are required;
        // contentLength, folderId, sdeMessageId, baseSdeDocumentId and changeDetail may be null.
        if (this.getStatusChangeDate() == null)
        	throw new LengthLimitException(this,
        			"statusChangeDate",
        			BoErrorType.REQUIRED);
        
        if (this.getChangeTypeId() == null)
        	throw new LengthLimitException(this,
        			"changeTypeId",
        			BoErrorType.REQUIRED);
    }
    
	/**
	 * The accessors below do no checking, so validate is the only place where the required fields
	 * and length limits are enforced.
	 */
	public String getChangedBySecSignId() {
		return changedBySecSignId;
	}

	public void setChangedBySecSignId(String changedBySecSignId) {
		this.changedBySecSignId = changedBySecSignId;
	}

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

	public Date getStatusChangeDate() {
		return statusChangeDate;
	}

	public void setStatusChangeDate(Date statusChangeDate) {
		this.statusChangeDate = statusChangeDate;
	}

	public Long getChangeTypeId() {
		return changeTypeId;
	}

	public void setChangeTypeId(Long changeTypeId) {
		this.changeTypeId = changeTypeId;
	}

	public String getChangeDetail() {
		return changeDetail;
	}

	public void setChangeDetail(String changeDetail) {
		this.changeDetail = changeDetail;
	}

	@Override
    public String[] defAttributes() {
        return attributeNames;
    }
}
