package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

/**
 * Holds the data of a revoked certificate.
 * 
 */

public class RevokedCertificat extends BusinessObject {

    private static final long serialVersionUID = 100010L;
    
    /**
     * Written through the setters; the CRL entry table reads serial number and revocation date.
     */
    private String serialNumber;
    private Date revocationDate;
    private Long trustedCaCertId;

    public void setRevocationDate(Date x) {
        this.revocationDate = x;
    }

    public void setSerialNumber(String y) {
        this.serialNumber = y;
    }

    public void setTrustedCaCertId(Long z) {
        this.trustedCaCertId = z;
    }

    /**
     * Returns null rather than an attribute list, so nothing from this object is described as a
     * persistent attribute.
     */
    @Override
    public String[] defAttributes() {
        return null;
    }

    // The CRL entry table of the CA pages shows an entry through these getters.

    public String getSerialNumber() {
        return serialNumber;
    }

    public Date getRevocationDate() {
        return revocationDate;
    }
}
