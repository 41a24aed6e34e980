/*
 * Decodes a generic region bitmap, arithmetic or MMR coded, and passes it to composeRegion. When
 * the header carries no data length, the code scans ahead for an end marker to measure the data,
 * then rewinds so decoding starts at the region data.
 */
package welroren.secsignersigg;

import java.io.EOFException;

/**
 * A generic region.
 */
public class GenericRegion extends RegionSegment {

    private boolean intermediate;
    private byte[] atBytes;
    private int mmr;
    private int template;
    private int tpgdOn;

    /**
     * Parse a generic region segment.
     *
     * @param intermediate true for intermediate region
     */
    public GenericRegion(boolean intermediate) {
        this.intermediate = intermediate;
    }

    @Override
    public void parse(ByteArrayBitInputStream ds, Jbig2Decoder decoder)
            throws EOFException {
        super.parse(ds, decoder);

        short flags = ds.readFlags();
        mmr = flags & 1;
        // Bit 0 is the MMR flag, bits 1-2 the template (0 to 3) and bit 3 typical prediction.
        template = (flags >> 1) & 3;
        tpgdOn = (flags >> 3) & 1;

        HuffmanDecoder hd = decoder.getHuffmanDecoder();
        IntegerDecoder id = decoder.getIntegerDecoder();
        MmrDecoder md = decoder.getMmrDecoder();

        boolean useMmr = mmr != 0;
        if (!useMmr) {
            atBytes = new byte[8];
            // Template 0 reads eight adaptive template bytes and templates 1 to 3 read two. With
            // MMR no bytes are read and atBytes stays null.
            if (template == 0) {
                ds.readFully(atBytes, 0, 8);
            }
            else if (template >= 1 && template <= 3) {
                ds.readFully(atBytes, 0, 2);
            }
            hd.resetGenericStats(template, null);
            hd.start();
        }


        boolean unknownLength = false;
        int dl = getDataLength();
        // A length of -1 means unknown; the scan looks for the byte pair eh, el, which is two zero
        // bytes under MMR.
        if (dl == -1) {
            unknownLength = true;
            int eh = 0, el = 0;
            if (!useMmr) {
                eh = 0xff;
                el = 0xac;
            }
            long dp = ds.getPosition();
            boolean inRow = true;
            while (inRow) {
                if ((ds.readFlags() != eh) || (ds.readFlags() != el)) {
                    continue;
                }
                inRow = false;
            }
            // The length leaves out the two marker bytes: starting at 100 with the marker at 150
            // and 151, the position ends at 152 and dl is 50.
            dl = (int)(ds.getPosition() - dp - 2);
            ds.seek(dp);
        }

        Bitmap bm = new Bitmap(width, height, hd, id, md);
        bm.setDefaultPixel(0);
        bm.readGenericRegion(useMmr, template, tpgdOn != 0,
                false, null, atBytes, useMmr ? 0 : dl - 18);

        composeRegion(decoder, bm, intermediate, true);

        if (unknownLength) {
            // When the length had to be measured, four more bytes are skipped after decoding.
            ds.skipBytes(4);
        }
    }
}
