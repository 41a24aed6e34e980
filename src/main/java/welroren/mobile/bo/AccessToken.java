/*
 * Audited record of a token byte array issued for a sign id and a PIN, with an expiry date and a
 * subject claim. validate checks each required value in a fixed order. It throws at the first
 * missing or over-long value, naming that attribute as defAttributes lists it.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class AccessToken extends AuditedBusinessObject {
    private static final long serialVersionUID = 20200905001L;

    private Long secSignIdId;

    private Long pinId;

    private Date validUntil;

    private String subClaim;

    private byte[] token;

    /**
     * "dateCreated" has no field here, and validate reads it through the inherited getStartDate.
     */
    private static final String[] attributeNames = {"secSignIdId", "dateCreated", "validUntil", "subClaim", "pinId", "token"};

    @Override
    public String[] defAttributes() { return AccessToken.attributeNames; }

    @Override
    public void validate() throws LengthLimitException {

        // The start date is reported as "dateCreated", the attribute name it is stored under.
        Date startDate = this.getStartDate();
        if(startDate == null) {
            throw new LengthLimitException(this, "dateCreated", BoErrorType.REQUIRED);
        }
        Date validUntilDate = this.getValidUntil();
        if(validUntilDate == null) {
            throw new LengthLimitException(this, "validUntil", BoErrorType.REQUIRED);
        }

        String subClaim = this.getSubClaim();

        // At most 100 characters: a 100-character claim passes, and one of 101 throws TOO_LONG.
        if(subClaim == null) {
            throw new LengthLimitException(this, "subClaim", BoErrorType.REQUIRED);
        }
        else if(subClaim.length() > 100) {
            throw new LengthLimitException(this, "subClaim", BoErrorType.TOO_LONG);
        }
        // PIN id, sign id and token only need to be non-null, so an empty token array passes.
        if(this.getPinId() == null) {
            throw new LengthLimitException(this, "pinId", BoErrorType.REQUIRED);
        }
        if(this.getSecSignIdId() == null) {
            throw new LengthLimitException(this, "secSignIdId", BoErrorType.REQUIRED);
        }
        if(this.getToken() == null) {
            throw new LengthLimitException(this, "token", BoErrorType.REQUIRED);
        }

    }

    public Long getSecSignIdId() {
        return secSignIdId;
    }

    public void setSecSignIdId(Long secSignIdId) {
        this.secSignIdId = secSignIdId;
    }

    public Long getPinId() {
        return pinId;
    }

    public void setPinId(Long pinId) {
        this.pinId = pinId;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    public String getSubClaim() {
        return subClaim;
    }

    public void setSubClaim(String subClaim) {
        this.subClaim = subClaim;
    }

    public byte[] getToken() {
        return token;
    }

    public void setToken(byte[] token) {
        this.token = token;
    }
}
