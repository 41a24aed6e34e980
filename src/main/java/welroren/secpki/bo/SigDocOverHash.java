/*
 * Audited record for one node of a tree of hashes: the hash bytes, the id of its parent node, its
 * tree level, the hash algorithm, the owning organization and a licensed-hash counter. validate
 * requires the hash, the tree level, the creation date and the algorithm, and caps the hash at 75
 * bytes. The parent id, organization and counter may stay null. isTemporary reports the object as
 * temporary to the base class.
 */
package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.ByteKey;
import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SigDocOverHash extends AuditedBusinessObject {
 
    private static final long serialVersionUID = 100017L;

    public static long defaultValue = 1L;

    /**
     * The hash value of the overhash.
     */
    private ByteKey overHash;

    /**
     * Id for the parent hash.
     */
    private Long parentOverHashId;

    /**
     * The tree level of the hash.
     */
    private Integer treeLevel;

    /**
     * The algorithm of the hash
     */
    private Integer algorithmRef;

    /**
     * The organization id
     */
    private Long orgId;

    /**
     * The counter licensed hashes
     */
    private Long licHashCount;

    /**
     * names of the persistent entries 
     */
    private static final String[] attributeNames = { 
        "OverHash", "ParentOverHashID","TreeLevel", "DateCreated", 
        "AlgorithmRef",  "OrgID", "LicHashCount"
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
    	// Checks run in a fixed order and the first failure throws, so an object missing both
    	// OverHash and TreeLevel reports only OverHash.
    	final ByteKey oh = getOverHash();
        if (oh == null) {
            throw new LengthLimitException(this, "OverHash", BoErrorType.REQUIRED);
        }
    	// The cap is on byte length: a 64-byte digest passes, while 76 bytes throws TOO_LONG.
    	if (oh.getBytes().length > 75) {
            throw new LengthLimitException(this, "OverHash", BoErrorType.TOO_LONG);
    	}
        if (getTreeLevel() == null) {
            throw new LengthLimitException(this, "TreeLevel", BoErrorType.REQUIRED);
        }
        // The creation date comes from getStartDate of the audited base but is reported as
        // DateCreated, the name used in attributeNames.
        if (getStartDate() == null) {
            throw new LengthLimitException(this, "DateCreated", BoErrorType.REQUIRED);
        }
         if (getAlgorithmRef() == null) {
            throw new LengthLimitException(this, "AlgorithmRef", BoErrorType.REQUIRED);
        }
    }


    public ByteKey getOverHash() {
        return overHash;
    }

    public void setOverHash(ByteKey x) {
        overHash = x;
    }


    /**
     * Not validated, so a null parent id is accepted.
     */
    public Long getParentOverHashId() {
        return parentOverHashId;
    }

    public void setParentOverHashId(Long x) {
        parentOverHashId = x;
    }


    public Integer getTreeLevel() {
        return treeLevel;
    }

    public void setTreeLevel(Integer x) {
        treeLevel = x;
    }

    public Integer getAlgorithmRef() {
        return algorithmRef;
    }

    public void setAlgorithmRef(final Integer m) {
        algorithmRef = m;
    }


    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long id) {
        orgId = id;
    }

    public Long getLicHashCount() {
        return licHashCount;
    }

    public void setLicHashCount(Long x) {
        licHashCount = x;
    }




    @Override
    public boolean isTemporary() {
        return true;
    }


}
