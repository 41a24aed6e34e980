package welroren.secsignersigg;

import java.io.EOFException;

/**
 * Page information segment.
 */
public class PageInformation extends Segment {

    private int width;
    private int height;
    private int x;
    private int y;
    private int stripeSize;
    private short flags;
    /** slot which determines the interpretation of unspecified pixels */
    public int defaultPixelValue;
    /** slot which determines how to combine the pixels of this element */
    public int combinationOperator;

    private Bitmap bitmap;

    @Override
    public void parse(ByteArrayBitInputStream dd, Jbig2Decoder decoder)
            throws EOFException {
        width = dd.readInt();
        height = dd.readInt();
        x = dd.readInt();
        y = dd.readInt();
        flags = dd.readFlags();
        // Bit 2 holds the default pixel and bits 3-4 the combination operator.
        defaultPixelValue = (flags >> 2) & 1;
        combinationOperator = (flags >> 3) & 3;
        stripeSize = dd.readUnsignedShort();

        int h = height;
        // A height of -1 means unknown. The bitmap starts with the low 15 bits of the stripe size
        // and grows later through ensureHeight. Example: 0x8040 gives 64 rows.
        if (height == -1) {
            h = stripeSize & 0x7fff;
        }

        bitmap = new Bitmap(width, h, decoder.getHuffmanDecoder(),
                decoder.getIntegerDecoder(), decoder.getMmrDecoder());
        bitmap.setDefaultPixel(defaultPixelValue);
    }

    /**
     * Returns the height.
     */
    public int getHeight() {
        // This returns the raw field, so -1 still tells callers the height is unknown even after
        // the bitmap has rows.
        return height;
    }

    /**
     * @return the bitmap
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
