package welroren.secsignersigg;

import java.io.IOException;

/**
 * scaffolding class for different segment types.
 */
public abstract class Segment {

    /**
     * This must be set through setHeader before parse or any getter, because every getter below
     * reads through it.
     */
    private SegmentHeader h;

    /**
     * Parse the segment. This method has to be implemented by the specific
     * segment type.
     */
    public abstract void parse(ByteArrayBitInputStream ds, Jbig2Decoder decoder)
            throws IOException;

    /**
     * Registers the segment header.
     */
    public void setHeader(SegmentHeader h) {
        this.h = h;
    }

    /**
     * The amount of referred segments.
     */
    public int getReferredSegmentCount() {
        // The count comes from the header, while getReferredSegments returns the array. Callers
        // here check the count and the array length separately.
        return h.getReferredCount();
    }

    /**
     * Returns the numbers of the referred segments.
     */
    public int[] getReferredSegments() {
        return h.getReferredSegments();
    }

    /**
     * Returns the length of the data after this segment header.
     */
    public int getDataLength() {
        return h.getDataLength();
    }

    /**
     * Returns the segment number of this segment.
     */
    public int getSegmentNumber() {
        return h.getSegmentNumber();
    }

    /**
     * Returns the type of the segment.
     */
    public int getSegmentType() {
        return h.getSegmentType();
    }

    /**
     * Returns the associated page.
     */
    public int getPageAssociation() {
        // The page number is used to look up PageInformation, whose bitmap the regions draw into.
        return h.getPageAssociation();
    }
}
