/*
 * Describes a cryptographic algorithm by its OID, with a bit length and three usage dates.
 * defAttributes lists one name per field, and validate requires only the OID, which must be
 * non-null and at most 255 characters; bitLen and all three dates may be null.
 */
package welroren.dave.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class CryptoAlg extends BusinessObject {

    private static final long serialVersionUID = 20180618001L;

    private String oid;
    /**
     * Optional length held as a Long; validate checks no range for it.
     */
    private Long bitLen;
    /**
     * The three dates are optional and stored as mutable Date references; the getters return them
     * without copying.
     */
    private java.util.Date toBeUsedUntil;
    private java.util.Date toBeUsedUntilTrSrv;
    private java.util.Date evidenceValueUntil;

    private static final String[] attributeNames = {
            "Oid", "BitLen", "ToBeUsedUntil", "ToBeUsedUntilTrSrv", "EvidenceValueUntil"
    };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * Only the OID is validated, so an object with a valid OID and every other field null passes.
     */
    @Override
    public void validate() throws LengthLimitException {

        String val;
        //Tx OID
        val = getOid();
        // Null is tested first because the length check calls val.length(); an empty OID passes,
        // and one of 256 characters throws TOO_LONG.
        if (val == null) throw new LengthLimitException(this, "Oid", BoErrorType.REQUIRED);
        if (val.length() > 255) throw new LengthLimitException(this, "Oid", BoErrorType.TOO_LONG);
    }

    /**
     * getter oid
     *
     * @return String
     */

    public String getOid() {
        return this.oid;
    }

    /**
     * setter oid
     *
     * @param oid
     */

    public void setOid(String oid) {
        // Stores the text as given; the format of the OID is not checked here or in validate.
        this.oid = oid;
    }

    /**
     * getter bitLen
     *
     * @return Long
     */

    public Long getBitLen() {
        return this.bitLen;
    }

    /**
     * setter bitLen
     *
     * @param bitLen
     */

    public void setBitLen(Long bitLen) {
        this.bitLen = bitLen;
    }

    /**
     * getter toBeUsedUntil
     *
     * @return java.util.Date
     */

    public java.util.Date getToBeUsedUntil() {
        return this.toBeUsedUntil;
    }

    /**
     * setter toBeUsedUntil
     *
     * @param toBeUsedUntil
     */

    public void setToBeUsedUntil(java.util.Date toBeUsedUntil) {
        this.toBeUsedUntil = toBeUsedUntil;
    }

    /**
     * getter toBeUsedUntilTrSrv
     *
     * @return java.util.Date
     */

    public java.util.Date getToBeUsedUntilTrSrv() {
        return this.toBeUsedUntilTrSrv;
    }

    /**
     * setter toBeUsedUntilTrSrv
     *
     * @param toBeUsedUntilTrSrv
     */

    public void setToBeUsedUntilTrSrv(java.util.Date toBeUsedUntilTrSrv) {
        this.toBeUsedUntilTrSrv = toBeUsedUntilTrSrv;
    }

    /**
     * getter evidenceValueUntil
     *
     * @return java.util.Date
     */

    public java.util.Date getEvidenceValueUntil() {
        return this.evidenceValueUntil;
    }

    /**
     * setter evidenceValueUntil
     *
     * @param evidenceValueUntil
     */

    public void setEvidenceValueUntil(java.util.Date evidenceValueUntil) {
        this.evidenceValueUntil = evidenceValueUntil;
    }
}
