/*
 * Audited business object for a lock tied to a SecPKI server. Its overHashLockId is the inherited
 * id under another name. validate requires the server id and the inherited start date, and
 * isPersistent returns false.
 */
package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class OverHashLock extends AuditedBusinessObject {

    private static final long serialVersionUID = 100007L;
    private Long secPkiServerId;
    
    private static final String[]attributeNames = { 
        "overHashLockId"
        , "SecPKIServerId"
        , "DateCreated"
    };
        
    public OverHashLock() {
        super();
    }
    
	@Override
	public boolean isPersistent() {
	    return false;
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws LengthLimitException {
	    if (getSecPkiServerId() == null) throw new LengthLimitException(this,"SecPKIServerId", BoErrorType.REQUIRED);
        // The inherited start date is reported under the name DateCreated, which is the third
        // entry in attributeNames.
        if (this.getStartDate() == null) throw new LengthLimitException(this,"DateCreated", BoErrorType.REQUIRED);
	}

	public Long getSecPkiServerId() {
        return secPkiServerId;
    }

    public void setSecPkiServerId(Long secPkiServerId) {
        this.secPkiServerId = secPkiServerId;
    }
	

	/**
	 * overHashLockId has no field of its own. Both accessors go through the inherited id, so this
	 * attribute and getId always agree.
	 */
	public Long getOverHashLockId() {
		return getId();
	}

	public void setOverHashLockId(Long overHashLockId) {
		setId(overHashLockId);
	}
}
