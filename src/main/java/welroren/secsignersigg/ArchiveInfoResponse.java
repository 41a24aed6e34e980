/*
 * Describes archive entries through several arrays and one serial value, layered on
 * SecPKIResponse. Getters hand back the stored arrays themselves and setters keep the caller's
 * arrays, so nothing is copied in either direction.
 */
package welroren.secsignersigg;

import java.util.Date;

import welroren.secpki.api.SecPKIResponse;

public class ArchiveInfoResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100003L;



    private Long serial;
    /**
     * One byte array per entry: hashes[i] belongs to entry i, and the inner arrays need not share
     * a length.
     */
    private byte[][] hashes;
    /**
     * Boxed Long elements may be null, so unboxing an entry into a long can throw
     * NullPointerException.
     */
    private Long[] lengths;
    private Long[] offsets;
    /**
     * Each array is stored independently; nothing here checks that names, dates, issuers and
     * subjects have matching lengths, so readers should bound each index by the array they read.
     */
    private String[] names;
    /**
     * java.util.Date is mutable, so changing a Date taken from this array changes the response's
     * own entry.
     */
    private Date[] createdDates;
    private Date[] expiryDates;
    private String[] issuers;
    private String[] subjects;



    public ArchiveInfoResponse() {
        super();
    }

    public ArchiveInfoResponse(int e, String em) {
        super(e, em);
    }



    public Long getSerial() {
        return this.serial;
    }

    public byte[][] getHashes() {
        return this.hashes;
    }

    public Long[] getLengths() {
        return this.lengths;
    }

    public Long[] getOffsets() {
        return this.offsets;
    }

    public String[] getNames() {
        return this.names;
    }

    public Date[] getCreatedDates() {
        return this.createdDates;
    }

    public Date[] getExpiryDates() {
        return this.expiryDates;
    }

    public String[] getIssuers() {
        return this.issuers;
    }

    public String[] getSubjects() {
        return this.subjects;
    }

    public void setHashes(byte[][] hashes) {
        this.hashes = hashes;
    }

    public void setNames(String[] names) {
        this.names = names;
    }

    public void setCreatedDates(Date[] createdDates) {
        this.createdDates = createdDates;
    }

    public void setExpiryDates(Date[] expiryDates) {
        this.expiryDates = expiryDates;
    }

    public void setIssuers(String[] issuers) {
        this.issuers = issuers;
    }

    public void setSubjects(String[] subjects) {
        this.subjects = subjects;
    }
}
