/*
 * Holds the fields of one segment header, which Segment reads through its own getters. Each field
 * stays 0, and referredSegments stays null, until its setter runs.
 */
package welroren.secsignersigg;

/**
 * Segment header of a generic segment.
 */
public class SegmentHeader {

    private int segmentNumber = 0;
    private int headerFlags = 0;
    private int referredCount = 0;
    private int pageAssociation = 0;
    private int dataLength = 0;
    private int[] referredSegments;

    /**
     * Summary for logs; the type shown is derived from the flags, not stored separately.
     */
    public String toString() {
        return "segment " + "#" + segmentNumber
               + " hf=" + headerFlags
               + " type=" + getSegmentType()
               + " rsc=" + referredCount
               + " pa=" + pageAssociation
               + " dl=" + dataLength;
    }

    /**
     * a number which defines the segment type
     */
    public int getSegmentType() {
        // The type is the low six bits of the header flags, so flags 0x86 give type 6.
        return headerFlags & 0x3f;
    }

    public int getSegmentNumber() {
        return segmentNumber;
    }

    public void setSegmentNumber(int segmentNumber) {
        this.segmentNumber = segmentNumber;
    }

    public int getHeaderFlags() {
        return headerFlags;
    }

    /**
     * The byte is sign-extended when stored, so flags 0x86 come back from getHeaderFlags as -122;
     * getSegmentType masks the extra bits away.
     */
    public void setHeaderFlags(byte headerFlags) {
        this.headerFlags = headerFlags;
    }

    public int getReferredCount() {
        return referredCount;
    }

    public void setReferredCount(int referredCount) {
        this.referredCount = referredCount;
    }

    public int getPageAssociation() {
        return pageAssociation;
    }

    public void setPageAssociation(int pageAssociation) {
        this.pageAssociation = pageAssociation;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public int[] getReferredSegments() {
        return referredSegments;
    }

    public void setReferredSegments(int[] referredSegments) {
        this.referredSegments = referredSegments;
    }
}
