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
     * These fields have setters but no getters, so the values can only be written from outside.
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
}
