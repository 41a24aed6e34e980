/*
 * Holds the region information shared by all region segments and places each decoded region. parse
 * reads the width, height, position and flags before any subclass data. composeRegion then puts
 * the decoded bitmap onto the page bitmap or into the decoder's bitmap store. Subclasses call
 * super.parse first and composeRegion last.
 */
package welroren.secsignersigg;

import java.io.EOFException;

/**
 * Scaffolding class for further region segments.
 */
public abstract class RegionSegment extends Segment {

    protected int width;
    protected int height;
    protected int x;
    protected int y;
    protected short flags;
    protected int combinationOperator;

    @Override
    public void parse(ByteArrayBitInputStream ds, Jbig2Decoder decoder)
            throws EOFException {
        width = ds.readInt();
        height = ds.readInt();
        x = ds.readInt();
        y = ds.readInt();
        flags = ds.readFlags();
        // Only the low three flag bits are kept; they select how the region combines with the
        // page.
        combinationOperator = flags & 7;
    }

    protected void composeRegion(Jbig2Decoder decoder, Bitmap bitmap,
                                 boolean intermediate) {
        composeRegion(decoder, bitmap, intermediate, false);
    }

    protected void composeRegion(Jbig2Decoder decoder, Bitmap bitmap,
                                 boolean intermediate, boolean inline) {
        // Intermediate results are drawn onto the page at x, y. Otherwise the bitmap takes this
        // segment's number and is stored in the decoder, keyed by that number.
        if (intermediate) {
            PageInformation pi = decoder.getPageInformation(getPageAssociation());
            Bitmap bm = pi.getBitmap();
            // When inline is set and the page height is -1, the page grows to y + height before
            // the region is composed.
            if (inline && pi.getHeight() == -1 && (y + height) > bm.getHeight()) {
                bm.ensureHeight(y + height);
            }
            bm.compose(bitmap, x, y, combinationOperator);
        }
        else {
            bitmap.setNumber(getSegmentNumber());
            decoder.addBitmap(bitmap);
        }
    }
}
