/*
 * Decodes a halftone region. It reads the grid geometry, then decodes a Gray-coded pattern index
 * for each grid cell from a stack of generic-region bit planes. It then draws the indexed pattern
 * from the referenced dictionary at each cell's position. An optional skip bitmap marks cells
 * whose pattern lies wholly outside the region, so plane decoding and drawing leave them out. The
 * finished bitmap goes through composeRegion like the other regions.
 */
package welroren.secsignersigg;

import java.io.EOFException;

/**
 * A halftone region.
 */
public class HalftoneRegion extends RegionSegment {

    private boolean intermediate;
    private int mmr;
    private int template;
    private int skipEnabled;
    private int combinationOperator2;
    private int templateFlags;
    private int gridX;
    private int gridY;
    private int gridWidth;
    private int gridHeight;
    private short vectorX;
    private short vectorY;
    private byte[] atBytes;

    /**
     * Parse a halftone segment.
     *
     * @param intermediate true to parse it as an intermediate segment
     * (usually yes).
     */
    public HalftoneRegion(boolean intermediate) {
        super();
        this.intermediate = intermediate;
    }

    @Override
    public void parse(ByteArrayBitInputStream ds, Jbig2Decoder decoder)
            throws EOFException {
        super.parse(ds, decoder);

        // Flag bits: 0 is MMR, 1-2 the template, 3 enables skipping, 4-6 the operator for placing
        // patterns, and 7 the default pixel of the output bitmap.
        short flags = ds.readFlags();
        mmr = flags & 1;
        template = (flags >> 1) & 3;
        skipEnabled = (flags >> 3) & 1;
        combinationOperator2 = (flags >> 4) & 7;
        templateFlags = (flags >> 7) & 1;

        // Grid origin and vector values are fixed point with 8 fractional bits; each use shifts
        // right by 8, so a gridX of 512 is pixel column 2.
        gridWidth = ds.readInt();
        gridHeight = ds.readInt();
        gridX = ds.readInt();
        gridY = ds.readInt();
        vectorX = ds.readShort();
        vectorY = ds.readShort();

        // fixed at bytes depending on the template
        atBytes = new byte[8];
        // Only the first byte depends on the template: 3 for templates 0 and 1, 2 otherwise.
        atBytes[0] = (byte)((template <= 1) ? 3 : 2);
        atBytes[1] = -1;
        atBytes[2] = -3;
        atBytes[3] = -1;
        atBytes[4] = 2;
        atBytes[5] = -2;
        atBytes[6] = -2;
        atBytes[7] = -2;

        HuffmanDecoder hd = decoder.getHuffmanDecoder();
        IntegerDecoder id = decoder.getIntegerDecoder();
        MmrDecoder md = decoder.getMmrDecoder();

        boolean useMmr = mmr != 0;
        if (!useMmr) {
            hd.resetGenericStats(template, null);
            hd.start();
        }

        int[] ar = getReferredSegments();
        if (ar.length != 1) {
            Logger.logInfo("error in halftone segment. number of referenced "
                    + "segments has to be 1.");
        }

        Segment s = decoder.findSegment(ar[0]);
        if (s.getSegmentType() != 16) {
            Logger.logInfo("error in halftone segment. bad symbol "
                    + "dictionary reference (" + s.getClass().getName() + ")");
        }

        SymbolDictionary sd = (SymbolDictionary) s;

        // Bits per index is the smallest n with 2^n at least the symbol count. For 5 symbols sc
        // runs 1, 2, 4, 8 and the length is 3; a single symbol gives 0 planes.
        int symbolCodeLength = 0;
        int sc = 1;
        while (sc < sd.getSymbolCount()) {
            symbolCodeLength++;
            sc <<= 1;
        }

        // Pattern size comes from symbol 0, since SymbolDictionary slices every entry to the same
        // symbolWidth by symbolHeight.
        Bitmap mmrBitmap = sd.getSymbol(0);
        int symmaxWidth = mmrBitmap.getWidth();
        int symmaxHeight = mmrBitmap.getHeight();
        Bitmap hbitmap = new Bitmap(width, height, hd, id, md);
        hbitmap.setDefaultPixel(templateFlags);

        Bitmap skipbm = null;
        if (skipEnabled == 1) {
            skipbm = new Bitmap(gridWidth, gridHeight, hd, id, md);
            skipbm.setDefaultPixel(0);
            for (int mg = 0; mg < gridHeight; mg++) {
                for (int ng = 0; ng < gridWidth; ng++) {
                    // A cell sits at x = (gridX + mg*vectorY + ng*vectorX) >> 8 and y = (gridY +
                    // mg*vectorX - ng*vectorY) >> 8. It is marked for skipping when its pattern
                    // box does not overlap 0..width by 0..height.
                    int x = gridX + (mg * vectorY) + (ng * vectorX);
                    x = x >> 8;
                    int y = gridY + (mg * vectorX) - (ng * vectorY);
                    y = y >> 8;
                    if ((x + symmaxWidth <= 0)
                            || (x >= width)
                            || (y + symmaxHeight <= 0)
                            || (y >= height)) {
                        skipbm.setPixel(ng, mg, 1);
                    }
                }
            }
        }

        int[] gi = new int[gridWidth * gridHeight];
        // Planes arrive most significant first. Each decoded bit is XORed with the previous bit of
        // the same cell to turn Gray code into binary: plane bits 1 then 1 give 1, then 1^1 = 0,
        // for index 2.
        for (int bitpos = symbolCodeLength - 1; bitpos >= 0; bitpos--) {
            Bitmap gr = new Bitmap(gridWidth, gridHeight, hd, id, md);
            gr.readGenericRegion(useMmr, template, false, skipEnabled != 0, skipbm,
                    atBytes, -1);
            int grayPixel;
            int i = 0;
            for (int mg = 0; mg < gridHeight; mg++) {
                for (int ng = 0; ng < gridWidth; ng++) {
                    grayPixel = gr.getPixel(ng, mg) ^ (gi[i] & 1);
                    gi[i] = (gi[i] << 1) | grayPixel;
                    i++;
                }
            }
        }

        int n = 0;

        int mg;
        int ng;
        for (mg = 0; mg < gridHeight; mg++) {
            // x and y advance by vectorX and -vectorY per column, giving the same positions as the
            // skip-bitmap formula without re-multiplying.
            int x = gridX + (mg * vectorY);
            int y = gridY + (mg * vectorX);
            for (ng = 0; ng < gridWidth; ng++) {
                // skipbm is read only when skipping is on, which is the only case where it was
                // built.
                if (skipEnabled == 0 || skipbm.getPixel(ng, mg) != 1) {
                    hbitmap.compose(sd.getSymbol(gi[n]), x >> 8, y >> 8,
                            combinationOperator2);
                }
                x += vectorX;
                y -= vectorY;
                n++;
            }
        }

        composeRegion(decoder, hbitmap, intermediate);
    }
}
