package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Business-Objekt um den letzten im SecSign REST-Server empfangenen Request zu speichern.
 *
 */
public class SecSignReqQState extends BusinessObject {
	
	/**
	 * serial version uid
	 */
    private static final long serialVersionUID = 100003L;
    
    /**
     * The key only takes a value through the attribute list; this class has no setter for it.
     */
    private Long clientUserId; // NOTE: Auspraegung zu UniqueKey
    
    private Long lastRcvdReqId;
    
    /**
     * @category attributes
     */
    private static final String[] attributeNames = {
    	"ClientUserIdId", "LastRcvdReqId",
    };
    
    /**
     * Both fields are required; the first missing one, in this order, is the one reported.
     */
    @Override
    public void validate() throws LengthLimitException {
    	if (this.getClientUserId() == null) {
    		throw new LengthLimitException(this,
    				"ClientUserIdId",
    				BoErrorType.REQUIRED);
    	}
        
        if (this.getLastRcvdReqId() == null) {
        	throw new LengthLimitException(this,
        			"LastRcvdReqId",
        			BoErrorType.REQUIRED);
        }
    }
    
    /**
     * @return client user id
     */
    public Long getClientUserId() {
    	return clientUserId;
    }
    
    /**
     * @return id des zuletzt empfangenen Requests
     */
    public Long getLastRcvdReqId() {
    	return lastRcvdReqId;
    }
    
    /**
     * Names the field that identifies an instance, which differs from the attribute name
     * "ClientUserIdId".
     */
    @Override
    public String getIdName() {
    	// NOTE: Name der Auspraegung zu UniqueKey
    	return "clientUserIdId";
    }
    
    /**
     * Returns false for every instance of this type.
     */
    @Override
    public boolean isPersistent() {
    	return false;
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }


    public Long getClientUserIdId() {
        return clientUserId;
    }

    public void setClientUserIdId(Long clientUserId) {
        this.clientUserId = clientUserId;
    }

    public void setLastRcvdReqId(Long lastRcvdReqId) {
        this.lastRcvdReqId = lastRcvdReqId;
    }
}
