package welroren.secsignersigg;

import java.io.EOFException;

/**
 * Symbol dictionary.
 */
public class SymbolDictionary extends Segment {

    /** slot which determines the decoder type to be used */
    public int huffman;
    /** slot which determines the template to be used */
    public int template;
    /** slot which determines the symbol width */
    public int symbolWidth;
    /** slot which determines the symbol height */
    public int symbolHeight;
    /** slot which determines the amount of exported symbols */
    public int numExported;
    private byte[] atBytes;
    private Bitmap[] symbolBitmaps;

    @Override
    public void parse(ByteArrayBitInputStream ds, Jbig2Decoder decoder)
            throws EOFException {
        short flags = ds.readFlags();
        // Bit 0 selects the MMR path here and bits 1-2 the template.
        huffman = flags & 1;
        template = (flags >> 1) & 3;
        symbolWidth = ds.readFlags();
        symbolHeight = ds.readFlags();
        // The symbol count used below is one more than this value.
        numExported = ds.readInt();

        HuffmanDecoder hd = decoder.getHuffmanDecoder();
        IntegerDecoder id = decoder.getIntegerDecoder();
        MmrDecoder md  = decoder.getMmrDecoder();

        boolean useMmr = huffman != 0;

        if (!useMmr) {
            hd.resetGenericStats(template, null);
            hd.start();
        }

        atBytes = new byte[8];
        // The first adaptive x offset is minus the symbol width, cut to a byte. Example: width 5
        // gives -5.
        atBytes[0] = (byte) - symbolWidth;
        atBytes[1] = 0x00;
        atBytes[2] = -3;
        atBytes[3] = -1;
        atBytes[4] = 2;
        atBytes[5] = -2;
        atBytes[6] = -2;
        atBytes[7] = -2;

        int symbolCount = getSymbolCount();

        // All symbols are decoded as one strip, symbolCount * symbolWidth wide, and then cut into
        // equal slices. Example: 3 symbols of width 8 make 24 columns, with slices at 0, 8 and 16.
        Bitmap gb = new Bitmap(symbolCount * symbolWidth, symbolHeight,
                hd, id, md);
        gb.setDefaultPixel(0);
        // The data length passed on excludes the seven bytes taken by the fields read above.
        gb.readGenericRegion(useMmr, template, false, false, null, atBytes,
                getDataLength() - 7);

        Bitmap[] sbBitmaps = new Bitmap[symbolCount];
        int jj = 0;
        for (int i = 0; i < sbBitmaps.length; i++) {
            sbBitmaps[i] = gb.getSubBitmap(jj, 0, symbolWidth, symbolHeight);
            jj += symbolWidth;
        }

        symbolBitmaps = sbBitmaps;
    }

    /**
     * Returns the number of symbols.
     */
    public int getSymbolCount() {
        // The count is always numExported + 1, so numExported 0 still gives one symbol.
        return numExported + 1;
    }

    /**
     * Returns the bitmap of the specified symbol.
     */
    public Bitmap getSymbol(int symIndex) {
        // The index is not checked. Valid values are 0 through numExported.
        return symbolBitmaps[symIndex];
    }
}
