/*
 * Audited record holding signature bytes, the id of the SigDocOverHash they refer to, an optional
 * id of another SigDocOverSig, and the algorithm. validate requires the bytes, the creation date
 * and the algorithm, and leaves both reference ids unchecked.
 */
package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SigDocOverSig extends AuditedBusinessObject {
 
    private static final long serialVersionUID = 100006L;

    /**
     * The over signature value.
     */
    private byte[] overSig;

    /**
     * Referenced SigDocOverHash.
     */
    private Long sigDocOverHashId;

    /**
     * Referenced SigDocOverSig.
     */
    private Long overOverSigId;

    /**
     * The algorithm of the hash
     */
    private Integer algorithmRef;


    /**
     * names of the persistent entries 
     */
    private static final String[] attributeNames = { 
        "OverSig", "SigDocOverHashID", "OverOverSigID", "DateCreated", "AlgorithmRef"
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
    	// Only presence is tested: an empty array passes and, unlike the 75-byte cap on
    	// over-hashes, no length limit applies.
    	if (getOverSig() == null) {
            throw new LengthLimitException(this, "OverSig", BoErrorType.REQUIRED);
    	}
        // The start date from the audited base is reported under its attribute name, DateCreated.
        if (getStartDate() == null) {
            throw new LengthLimitException(this, "DateCreated", BoErrorType.REQUIRED);
        }
         if (getAlgorithmRef() == null) {
            throw new LengthLimitException(this, "AlgorithmRef", BoErrorType.REQUIRED);
        }
    }


    /**
     * Returns the stored array itself, and the setter keeps the caller's array, so later changes
     * to that array show in this object.
     */
    public byte[] getOverSig() {
        return overSig;
    }

    public void setOverSig(byte[] x) {
        overSig = x;
    }

    public Long getSigDocOverHashId() {
        return sigDocOverHashId;
    }

    public void setSigDocOverHashId(Long x) {
        sigDocOverHashId = x;
    }


    public Long getOverOverSigId() {
        return overOverSigId;
    }

    public void setOverOverSigId(Long x) {
        overOverSigId = x;
    }


    public Integer getAlgorithmRef() {
        return algorithmRef;
    }

    public void setAlgorithmRef(final Integer m) {
        algorithmRef = m;
    }



}
