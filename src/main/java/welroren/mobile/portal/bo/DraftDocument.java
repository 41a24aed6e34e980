package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Hierüber werden die Attachements verwaltet, die zu Messages des Benutzers oder Servers gehören
 */
public class DraftDocument extends BusinessObject {
	
	/**
	 * serial version uid
	 */
    private static final long serialVersionUID = 100001L;

    /**
     * Synonym
     * @category attributes
     */
    private Long messageDraftId;
    
    /**
     * Synonym
     * @category attributes
     */
    private Long sdeDocumentId;
    
    /**
     * @category attributes
     */
    private static final String[] attributeNames = {
    	"MessageDraftId", "SdeDocumentId",
    };
    
    /**
     * Returns false for every instance of this type.
     */
    @Override
    public boolean isPersistent() {
    	return false;
    }
    
    /**
     * Both ids are required; if both are missing, only the draft id is reported.
     */
    @Override
   	public void validate() throws LengthLimitException {
    	if (this.getMessageDraftId() == null)
        	throw new LengthLimitException(this,
        			"MessageDraftId",
        			BoErrorType.REQUIRED);
    	 if (this.getSdeDocumentId() == null)
         	throw new LengthLimitException(this,
         			"SdeDocumentId",
         			BoErrorType.REQUIRED);
    }

	/**
     * Gibt die MessageId des Drafts zurück, welches dieses Dokument enthält
     * 
     * @return the messageId
     */
    public Long getMessageDraftId() {
        return messageDraftId;
    }

    public void setMessageDraftId(Long messageDraftId) {
    	this.messageDraftId = messageDraftId;
    }

    /**
     * Gibt die Id des Dokumentes zurück
     * 
     * @return the sdeDocumentId
     */
    public Long getSdeDocumentId() {
        return sdeDocumentId;
    }

    public void setSdeDocumentId(Long sdeDocumentId) {
        this.sdeDocumentId = sdeDocumentId;
    }
    
    /**
     * Identity is draft plus document, so the same document appears in a draft only once.
     */
    @Override
    public String getIdName() {
    	return "messageDraftId,sdeDocumentId";
    }
    
    @Override
   	public String[] defAttributes() {
   		return attributeNames;
   	}
}
