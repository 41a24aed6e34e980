/*
 * Holds one entry of a revocation list: the certificate serial number, the revocation date, a
 * reason type id, and ids that tie it to a CRL history row and a trusted CA certificate. The base
 * class reads the five attribute names from defAttributes. hashCode and equals treat the pair of
 * serial number and CA certificate id as identity, the same pair that getIdName names.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

/**
 * The <code>RevokedCert</code> BO represents a revoked certificate in a CRL
 * 
 */

public class RevokedCert extends BusinessObject {

    private static final long serialVersionUID = 100009L;
    
    private String serialNumber;
    private Long crlHistoryId;
    private Long trustedCaCertId;
    private Date revocationDate;
    private Long revocReasonTypeId;

    private static final String[] attributeNames = {
    	"SerialNumber","RevocationDate","CRLHistoryId","TrustedCACertId","RevocReasonTypeId"
    };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String x) {
        serialNumber = x;
    }
    public Date getRevocationDate() {
        return revocationDate;
    }

    public void setRevocationDate(Date x) {
        revocationDate = x;
    }
    public Long getCrlHistoryId() {
        return crlHistoryId;
    }

    public void setCrlHistoryId(Long id) {
        crlHistoryId = id;
    }

    public Long getTrustedCaCertId() {
        return trustedCaCertId;
    }

    public void setTrustedCaCertId(Long id) {
        trustedCaCertId = id;
    }

    public Long getRevocReasonTypeId() {
        return revocReasonTypeId;
    }

    public void setRevocReasonTypeId(Long id) {
        revocReasonTypeId = id;
    }

    @Override
    public int hashCode() {
        // XOR of both hash codes; serialNumber and trustedCaCertId must both be set, since a null
        // one throws NullPointerException here and in equals.
        return serialNumber.hashCode() ^ trustedCaCertId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof RevokedCert)) return false;
        RevokedCert other = (RevokedCert)obj;
        // Date, CRL history and reason are ignored, so the same serial from the same CA is equal
        // across different CRLs.
        return serialNumber.equals(other.serialNumber) && trustedCaCertId.equals(other.trustedCaCertId);
    }

    @Override
    public String getIdName() {
        return "trustedCACertId, serialNumber";
    }

    @Override
    public boolean isPersistent() {
        return false;
    }
}
