/*
 * Decodes a refinement region, which refines a reference bitmap. The reference is either a region
 * decoded earlier and named by the single referred segment, or the page area under this region.
 * The result then goes to composeRegion. RegionSegment.parse must run first, because width,
 * height, x and y size both the page growth and the output bitmap.
 */
package welroren.secsignersigg;

import java.io.EOFException;

/**
 * A generic refinement region.
 */
public class GenericRefinementRegion extends RegionSegment {

    private boolean intermediate;
    private byte[] atBytes;
    private int mmr;
    private int tpgrOn;

    /**
     * Parse a generic refinement region segment.
     *
     * @param intermediate true for intermediate regions
     */
    public GenericRefinementRegion(boolean intermediate) {
        this.intermediate = intermediate;
    }

    @Override
    public void parse(ByteArrayBitInputStream ds, Jbig2Decoder decoder)
            throws EOFException {
        super.parse(ds, decoder);

        short flags = ds.readFlags();
        // Bit 0 selects MMR coding and bit 1 turns on typical prediction; the four adaptive
        // template bytes follow in the stream only when MMR is off.
        mmr = flags & 1;
        tpgrOn = (flags >> 1) & 1;


        HuffmanDecoder hd = decoder.getHuffmanDecoder();
        IntegerDecoder id = decoder.getIntegerDecoder();
        MmrDecoder md = decoder.getMmrDecoder();

        atBytes = new byte[4];

        if (mmr == 0) {
            ds.readFully(atBytes);
        }

        int refCount = getReferredSegmentCount();
        if (refCount == 0 || intermediate) {
            PageInformation pi = decoder.getPageInformation(getPageAssociation());
            Bitmap bitmap = pi.getBitmap();
            // A page height of -1 marks an unknown height, so the page bitmap grows to y + height:
            // y 100 and height 50 on a 120-row page grow it to 150 rows.
            if (pi.getHeight() == -1 && (this.y + height) > bitmap.getHeight()) {
                bitmap.ensureHeight((this.y + height));
            }
        }

        // A segment with more than one reference is logged and skipped without decoding.
        if (refCount > 1) {
            Logger.logInfo("generic refinement segment cannot reference"
                    + " more than 1 segment");
            return;
        }

        int[] ar = getReferredSegments();
        Bitmap rb;
        if (refCount == 1) {
            rb = decoder.getRegionBitmap(ar[0]);
        }
        else {
            PageInformation pi = decoder.getPageInformation(
                    getPageAssociation());
            rb = pi.getBitmap().getSubBitmap(x, y, width, height);
        }

        hd.resetRefinementStats(mmr, null);
        hd.start();
        Bitmap bitmap = new Bitmap(width, height, hd, id, md);
        bitmap.readRefinementRegion(mmr, tpgrOn != 0, rb, 0, 0, atBytes);
        composeRegion(decoder, bitmap, intermediate);
    }
}
