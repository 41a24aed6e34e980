package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.ByteKey;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SignedDocHash extends BusinessObject {

    private static final long serialVersionUID = 100021L;

	private ByteKey docHash;
	
    /**
     * Hash of the signature
     */
	private ByteKey sigHash;

	private ByteKey timestampHash;

	/**
     * Id of the DMS document
     */
	private Long dmsDocId;

    /**
     * The algorithm of the hash
     */
    private Integer algorithmRef;

    /**
     * Id of the overhash.
     */
	private Long overHashId;

    /**
     * The organization id
     */
    private Long orgId;
    
    /**
     * The counter
     */
    private Integer counter;
    
    /**
     * names of the persistent entries 
     */
    private static final String[] attributeNames = { 
        "DocHash", "DmsDocId", "SigHash", 
        "TimestampHash", "OverHashId", "AlgorithmRef", "OrgId", 
        "SigDocHashTypeID", "Counter"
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
    	// DocHash is optional. It is limited to 75 bytes only when present, and null bytes are
    	// accepted.
    	final ByteKey dh = getDocHash();
    	if (dh != null) {
    		final byte[] ba = dh.getBytes();
    		if (null != ba && ba.length > 75) {
    			throw new LengthLimitException(this, "DocHash", BoErrorType.TOO_LONG);
    		}
    	}
		// TimestampHash is optional, with the same 75-byte limit when its bytes are present.
		ByteKey tshid = getTimestampHash();
		boolean isnull = tshid == null;
		if (!isnull) {
			isnull = tshid.getBytes() == null;
		}
    	if (!isnull) {
    		if (tshid.getBytes().length > 75) {
    			throw new LengthLimitException(this, "TimestampHash", BoErrorType.TOO_LONG);
    		}
    	}
		// SigHash is the only required hash. A ByteKey with null bytes counts as missing.
		ByteKey shid = getSigHash();
		isnull = shid == null;
		if (!isnull) {
			isnull = shid.getBytes() == null;
		}
		if (isnull) {
			throw new LengthLimitException(this, "SigHash", BoErrorType.REQUIRED);
		}
		// Reached only after the null check, so getBytes is non-null here. For example, 80 bytes
		// gives TOO_LONG.
		if (shid.getBytes().length > 75) {
			throw new LengthLimitException(this, "SigHash", BoErrorType.TOO_LONG);
		}
		// AlgorithmRef is checked last, so a hash error is reported before a missing algorithm.
		if (getAlgorithmRef() == null) {
    		throw new LengthLimitException(this, "AlgorithmRef", BoErrorType.REQUIRED);
    	}
    }

	/**
	 * @return the docHash
	 */
	public ByteKey getDocHash() {
		return docHash;
	}

	/**
	 * @param dh the docHash to set
	 */
	public void setDocHash(ByteKey dh) {
		docHash = dh;
	}

	/**
	 * @return the sigHash
	 */
	public ByteKey getSigHash() {
		return sigHash;
	}

	/**
	 * @param sh the sigHash to set
	 */
	public void setSigHash(ByteKey sh) {
		sigHash = sh;
	}

	/**
	 * @return the timestampHash
	 */
	public ByteKey getTimestampHash() {
		return timestampHash;
	}

	/**
	 * @param th the timestampHash to set
	 */
	public void setTimestampHash(ByteKey th) {
		timestampHash = th;
	}

	/**
	 * @return the dmsDocId
	 */
	public Long getDmsDocId() {
		return dmsDocId;
	}

	/**
	 * @param id the dmsDocId to set
	 */
	public void setDmsDocId(Long id) {
		dmsDocId = id;
	}

    public Integer getAlgorithmRef() {
        return algorithmRef;
    }

    public void setAlgorithmRef(final Integer m) {
        algorithmRef = m;
    }

	/**
	 * @return the overHashId
	 */
	public Long getOverHashId() {
		return overHashId;
	}

	/**
	 * @param id the overHashId to set
	 */
	public void setOverHashId(Long id) {
		overHashId = id;
	}

	/**
	 * @param orgId the orgId to set
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * @return the counter
	 */
	public Integer getCounter() {
		return counter;
	}

	/**
	 * @param c the counter to set
	 */
	public void setCounter(Integer c) {
		counter = c;
	}
   



	private Long sigDocHashTypeID;

	public Long getOrgId() {
		return orgId;
	}

	public Long getSigDocHashTypeID() {
		return sigDocHashTypeID;
	}

	public void setSigDocHashTypeID(Long sigDocHashTypeID) {
		this.sigDocHashTypeID = sigDocHashTypeID;
	}
}
