/*
 * Association object between a SigDocOverHash and an EvidRecCache. It stores the ids of both, and
 * it exposes the two held objects as the association's source and target. validate checks only the
 * two ids.
 */
package welroren.secpki.bo;

import welroren.bo.AccessAssociation;
import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class OverHashEvidRec extends AccessAssociation {

	private static final long serialVersionUID = 100006L;
	private Long sigDocOverHashId;
	private Long evidRecCacheId;
	/**
	 * These are the held source and target objects. No code in this class assigns them, and the id
	 * setters leave them untouched, so getSource or getTarget can return null while the matching
	 * id is set.
	 */
	protected SigDocOverHash sigDocOverHash;
	protected EvidRecCache evidRecCache;

	private static final String[]attributeNames = { 
		"SigDocOverHashID",
		"EvidRecCacheId"
	};
	
	public OverHashEvidRec() {
		super();
	}
	
	@Override
	public String getIdName() {
		return "SigDocOverHashID, EvidRecCacheId";
	}

	@Override
	public BusinessObject getSource() {
		return sigDocOverHash;
	}

	@Override
	public BusinessObject getTarget() {
		return evidRecCache;
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws LengthLimitException {
		// Only the id fields are checked, so validation can pass while the source and target
		// objects are still null.
		if (getSigDocOverHashId() == null)
			throw new LengthLimitException(this, "SigDocOverHashID", BoErrorType.REQUIRED);
		if (getEvidRecCacheId() == null)
			throw new LengthLimitException(this, "EvidRecCacheID", BoErrorType.REQUIRED);
	}

	public Long getSigDocOverHashId() {
		return sigDocOverHashId;
	}

	public void setSigDocOverHashId(Long sigDocOverHashId) {
		this.sigDocOverHashId = sigDocOverHashId;
	}

	public Long getEvidRecCacheId() {
		return evidRecCacheId;
	}

	public void setEvidRecCacheId(Long evidRecCacheId) {
		this.evidRecCacheId = evidRecCacheId;
	}

}
