/*
 * Links one extended key usage OID to a certificate profile by ID; since each object holds a
 * single OID, a profile with several usages takes one object per OID.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * An extended key usage, by OID, of the certificates of a certificate profile.
 */
public class CrtProfExtKeyUsg extends BusinessObject {

    private static final long serialVersionUID = 20231114112L;

    private static final String[] attributeNames = {
        "CertProfileId", "Oid"
    };

    private Long certProfileId;
    /**
     * Kept as the String given, with no check of its dotted form in this class.
     */
    private String oid;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getCertProfileId() {
        return certProfileId;
    }

    public void setCertProfileId(Long certProfileId) {
        this.certProfileId = certProfileId;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }
}
