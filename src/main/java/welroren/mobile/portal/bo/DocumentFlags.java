/*
 * Holds per-user read and marked flags for one document, identified by the pair of document id and
 * SecSign id. validate requires all four attributes, and isPersistent reports false.
 */
package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class DocumentFlags extends BusinessObject {


    private static final long serialVersionUID = 100004L;
    
    /**
     * @category attributes
     */
    private Long sdeDocumentId;
    
    /**
     * @category attributes
     */
    private String secSignId;

    /**
     * @category attributes
     */
    private Boolean isRead;
    
    /**
     * @category attributes
     */
    private Boolean isMarked;
    
    /**
     * @category attributes
     */
    private static final String[] attributeNames = {
    	"SdeDocumentId", "SecSignId",
    	"IsRead", "IsMarked",
    };
    
    @Override
    public String[] defAttributes() {
        return attributeNames;
    }
    
    /**
     * Every attribute is required, so a flag left null fails even though false would be a valid
     * value; set both isRead and isMarked explicitly before validating.
     */
    @Override
	public void validate() throws LengthLimitException {
    	if (this.getSdeDocumentId() == null)
        	throw new LengthLimitException(this,
        			"SdeDocumentId",
        			BoErrorType.REQUIRED);
    	
    	String secSignId = this.getSecSignId();
        if (secSignId == null)
        	throw new LengthLimitException(this,
        			"SecSignId",
        			BoErrorType.REQUIRED);
        // The SecSign id may be up to 255 characters; a value of 256 characters gives TOO_LONG.
        if (secSignId.length() > 255)
        	throw new LengthLimitException(this,
        			"SecSignId",
        			BoErrorType.TOO_LONG);
        
        if (this.getIsRead() == null)
        	throw new LengthLimitException(this,
        			"IsRead",
        			BoErrorType.REQUIRED);
        if (this.getIsMarked() == null)
        	throw new LengthLimitException(this,
        			"IsMarked",
        			BoErrorType.REQUIRED);
	}
    
    public Long getSdeDocumentId() {
		return sdeDocumentId;
	}
    
    public void setSdeDocumentId(Long sdeDocumentId) {
    	this.sdeDocumentId = sdeDocumentId;
    }
    
    public String getSecSignId() {
		return secSignId;
	}
	
	public Boolean getIsRead() {
		return isRead;
	}


	public void setIsRead(Boolean isRead) {
		this.isRead = isRead;
	}


	public Boolean getIsMarked() {
		return isMarked;
	}


	public void setIsMarked(Boolean isMarked) {
		this.isMarked = isMarked;
	}
	
    @Override
    public boolean isPersistent() {
    	return false;
    }
    
    /**
     * The id is the document id and the SecSign id together, so flag entries are told apart by
     * both values and not by either one alone.
     */
    @Override
    public String getIdName() {
    	return "sdeDocumentId,secSignId";
    }
}
