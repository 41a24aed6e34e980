package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.ByteKey;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SigRelatedHash extends BusinessObject implements Comparable<SigRelatedHash> {

	/**
	 * The serial#
	 */
	private static final long serialVersionUID = 20200617001L;

	/**
	 * The signature related hash value
	 */
	private ByteKey sigRelatedHash;

	/**
	 * ID of the referenced signeddochash record
	 */
	private Long signedDocHashId;

    /**
     * names of the persistent entries 
     */
    private static final String[] attributeNames = { 
        "SigRelatedHash", "SignedDocHashID"
    };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Implementation of the template method of the superclass.
	 */
	@Override
	public void validate() throws LengthLimitException {
		// A ByteKey holding null bytes counts as missing, just like a null ByteKey, so both are
		// REQUIRED errors.
		ByteKey shid = getSigRelatedHash();
		boolean isnull = shid == null;
		if (!isnull) {
			isnull = shid.getBytes() == null;
		}
		if (isnull) {
			throw new LengthLimitException(this, "SigRelatedHash", BoErrorType.REQUIRED);
		}
		// Reached only when the bytes are non-null. The limit is 75 bytes, so 75 passes and 76
		// fails.
		if (shid.getBytes().length > 75) {
			throw new LengthLimitException(this, "SigRelatedHash", BoErrorType.TOO_LONG);
		}
	}
	
	/**
	 * @return the sigRelatedHash
	 */
	public ByteKey getSigRelatedHash() {
		return sigRelatedHash;
	}

	/**
	 * @param x the sigRelatedHash to set
	 */
	public void setSigRelatedHash(ByteKey x) {
		sigRelatedHash = x;
	}

	/**
	 * @param id the signedDocHashId to set
	 */
	public void setSignedDocHashId(Long id) {
		signedDocHashId = id;
	}

	/**
	 * @return the signedDocHashId
	 */
	public Long getSignedDocHashId() {
		return signedDocHashId;
	}

	@Override
	public int compareTo(SigRelatedHash obj) {
		// Ordering follows the superclass id. A null id on either side raises a
		// NullPointerException.
		return (getId().compareTo(obj.getId()));
	}

}
