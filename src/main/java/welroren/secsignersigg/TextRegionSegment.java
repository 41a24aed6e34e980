/*
 * Parses a JBIG2 text region segment and renders the region by placing symbols taken from referred
 * symbol dictionaries. parse calls the inherited parse first, then reads the text-region flags,
 * the optional Huffman table selectors, the refinement AT bytes and the instance count.
 * decodeTextRegion then gathers the input symbols and prepares either a symbol ID code table read
 * from the stream or fresh statistics. It decodes the region into a Bitmap and hands that bitmap
 * to composeRegion.
 */
package welroren.secsignersigg;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TextRegionSegment extends RegionSegment
{

    public int sbHuffman;
    /**
     * Holds the 4 refinement AT bytes, read only when refinement is on and rTemplate is 0.
     */
    private byte[] sbAt;
    public int sbRefine;
    public int logStripSize;
    public int stripSize;
    public int refCorner;
    public int transposed;
    public int combOp;
    public int defaultPixel;
    public int dsOffset;
    public int rTemplate;
    public int numInstances;
    private boolean intermediate;
    /**
     * Huffman tables chosen from the selector word; each one stays null when its selector is 3 or
     * invalid.
     */
    private int[][] fsTable;
    private int[][] dsTable;
    private int[][] dtTable;
    private int[][] rdwTable;
    private int[][] rdhTable;
    private int[][] rdxTable;
    private int[][] rdyTable;
    private int[][] refinementTable;

    public TextRegionSegment(boolean paramIsIntermediate)
    {
        intermediate = paramIsIntermediate;
        sbAt = new byte[4];
        Arrays.fill(sbAt, (byte) 0);
    }

    @Override
    public void parse(ByteArrayBitInputStream paramS, Jbig2Decoder paramDecoder) throws EOFException
    {
        super.parse(paramS, paramDecoder);
        // Several fields keep the masked bit rather than a 0/1 value: sbRefine is 0 or 2,
        // transposed 0 or 0x40, defaultPixel 0 or 0x200 and rTemplate 0 or 0x8000. They are passed
        // on in that form. A logStripSize of 2, for instance, gives a stripSize of 4.
        short textRegionFlags = paramS.readShort();
        sbHuffman = (textRegionFlags & 0x1);
        sbRefine = (textRegionFlags & 0x2);
        logStripSize = ((textRegionFlags & 0xC) >> 2);
        stripSize = (1 << logStripSize);
        refCorner = ((textRegionFlags & 0x30) >> 4);
        transposed = (textRegionFlags & 0x40);
        combOp = ((textRegionFlags & 0x180) >> 7);
        defaultPixel = (textRegionFlags & 0x200);
        // Bits 10-14 form a 5-bit two's-complement offset: raw 31 becomes -1 and 16 becomes -16,
        // while 0-15 stay as they are.
        dsOffset = ((textRegionFlags & 0x7C00) >> 10);
        if (dsOffset > 15)
        {
            dsOffset -= 32;
        }
        rTemplate = (textRegionFlags & 0x8000);
        // The value -1 is only a placeholder; the word is examined only when sbHuffman is set, and
        // by then the value read from the stream has replaced it.
        short textRegionHuffmanFlags = -1;
        if (sbHuffman != 0)
        {
            textRegionHuffmanFlags = paramS.readShort();
            if ((textRegionHuffmanFlags & 0x8000) != 0)
            {
                Logger.logInfo("textregions huffman flag bit 15 is reserved but has nonzero-value");
            }
        }
        // AT bytes are present only for refinement with rTemplate 0; when rTemplate is set they
        // are absent from the stream.
        if ((sbRefine != 0) && (rTemplate == 0))
        {
            paramS.readFully(sbAt);
        }
        numInstances = paramS.readInt();
        if (sbHuffman != 0)
        {
            // Selector fields are two bits each: FS in bits 0-1, DS 2-3, DT 4-5, RDW 6-7, RDH 8-9,
            // RDX 10-11 and RDY 12-13. Value 3 means a custom table and is only logged. FS and the
            // refinement deltas accept 0 and 1; DS and DT also accept 2.
            int tableValue = textRegionHuffmanFlags & 0x3;
            switch (tableValue)
            {
                case 0:
                    fsTable = MmrCodeTables.tableB6;
                    break;
                case 1:
                    fsTable = MmrCodeTables.tableB7;
                    break;
                case 3:
                    Logger.logInfo("customized FS huffman table");
                    break;
                default:
                    Logger.logInfo("invalid FS huffman table with type " + tableValue);
            }
            tableValue = (textRegionHuffmanFlags & 0xC) >> 2;
            switch (tableValue)
            {
                case 0:
                    dsTable = MmrCodeTables.tableB8;
                    break;
                case 1:
                    dsTable = MmrCodeTables.tableB9;
                    break;
                case 2:
                    dsTable = MmrCodeTables.tableB10;
                    break;
                case 3:
                    Logger.logInfo("customized DS huffman table");
                    break;
                default:
                    Logger.logInfo("invalid DS huffman table with type " + tableValue);
            }
            tableValue = (textRegionHuffmanFlags & 0x30) >> 4;
            switch (tableValue)
            {
                case 0:
                    dtTable = MmrCodeTables.tableB11;
                    break;
                case 1:
                    dtTable = MmrCodeTables.tableB12;
                    break;
                case 2:
                    dtTable = MmrCodeTables.tableB13;
                    break;
                case 3:
                    Logger.logInfo("customized DT huffman table");
                    break;
                default:
                    Logger.logInfo("invalid DT huffman table with type " + tableValue);
            }
            tableValue = (textRegionHuffmanFlags & 0xC0) >> 6;
            switch (tableValue)
            {
                case 0:
                    rdwTable = MmrCodeTables.tableB14;
                    break;
                case 1:
                    rdwTable = MmrCodeTables.tableB15;
                    break;
                case 3:
                    Logger.logInfo("customized RDW huffman table");
                    break;
                default:
                    Logger.logInfo("invalid RDW huffman table with type " + tableValue);
            }
            tableValue = (textRegionHuffmanFlags & 0x300) >> 8;
            switch (tableValue)
            {
                case 0:
                    rdhTable = MmrCodeTables.tableB14;
                    break;
                case 1:
                    rdhTable = MmrCodeTables.tableB15;
                    break;
                case 3:
                    Logger.logInfo("customized RDH huffman table");
                    break;
                default:
                    Logger.logInfo("invalid RDH huffman table with type " + tableValue);
            }
            tableValue = (textRegionHuffmanFlags & 0xC00) >> 10;
            switch (tableValue)
            {
                case 0:
                    rdxTable = MmrCodeTables.tableB14;
                    break;
                case 1:
                    rdxTable = MmrCodeTables.tableB15;
                    break;
                case 3:
                    Logger.logInfo("customized RDX huffman table");
                    break;
                default:
                    Logger.logInfo("invalid RDX huffman table with type " + tableValue);
            }
            tableValue = (textRegionHuffmanFlags & 0x3000) >> 12;
            switch (tableValue)
            {
                case 0:
                    rdyTable = MmrCodeTables.tableB14;
                    break;
                case 1:
                    rdyTable = MmrCodeTables.tableB15;
                    break;
                case 3:
                    Logger.logInfo("customized RDY huffman table");
                    break;
                default:
                    Logger.logInfo("invalid RDY huffman table with type " + tableValue);
            }
            // Bit 14 clear selects tableB1; when it is set, refinementTable stays unassigned and
            // only a message is logged.
            tableValue = (textRegionHuffmanFlags & 0x4000) >> 14;
            if (tableValue == 0)
            {
                refinementTable = MmrCodeTables.tableB1;
            }
            else
            {
                Logger.logInfo("customized RDY huffman table");
            }
        }
        decodeTextRegion(paramS, paramDecoder);
    }

    /**
     * Order matters. The input symbol array, the code table read from the stream or the reset
     * statistics, and the refinement statistics must all be ready before readTextRegion consumes
     * the region data that follows them.
     */
    private final void decodeTextRegion(ByteArrayBitInputStream paramS, Jbig2Decoder decoder)
            throws EOFException
    {
        List symbolDictionaries = new ArrayList();
        List tableSegments = new ArrayList();

        int numberOfInputSymbols = 0;
        int numberOfSymbolsDecoded = 0;
        int symbolCodeLength = 0;

        int referredCount = getReferredSegmentCount();
        int[] referred = getReferredSegments();

        // Referred segments that are not found are skipped. Type 0 segments are used as symbol
        // dictionaries, and their exported counts add up to numberOfInputSymbols in referral
        // order.
        for (int i = 0; i < referredCount; i++)
        {
            Segment segment = decoder.findSegment(referred[i]);

            if (segment == null)
            {
                continue;
            }

            int segmentType = segment.getSegmentType();
            if (segmentType == 0)
            {
                symbolDictionaries.add(segment);
                numberOfInputSymbols += ((SymbolDictionarySegment) segment).numExportedSymbols;
            }
            else if (segmentType == 53)
            {
                tableSegments.add(segment);
            }
        }
        while (1 << symbolCodeLength < numberOfInputSymbols) symbolCodeLength++;

        // The loop above makes symbolCodeLength the smallest width whose power of two reaches the
        // input count, with no cap: 5 symbols give 3, and 0 or 1 give 0.
        Bitmap[] inputSymbolsArray = new Bitmap[numberOfInputSymbols];

        // Symbols are laid out dictionary by dictionary, so a symbol ID indexes the concatenation
        // of their exported arrays.
        for (Segment segment : (List<Segment>) symbolDictionaries)
        {

            if (segment.getSegmentType() == 0)
            {
                SymbolDictionarySegment symbolDictionarySegment = (SymbolDictionarySegment) segment;
                Bitmap[] bitmaps = symbolDictionarySegment.getSymbols();
                for (Bitmap bitmap : bitmaps)
                {
                    inputSymbolsArray[numberOfSymbolsDecoded] = bitmap;
                    numberOfSymbolsDecoded++;
                }
            }
        }

        HuffmanDecoder huffmanDecoder = decoder.getHuffmanDecoder();
        IntegerDecoder integerDecoder = decoder.getIntegerDecoder();
        MmrDecoder mmrDecoder = decoder.getMmrDecoder();

        boolean huffmanCoded = sbHuffman != 0;

        // One entry per input symbol plus a closing entry at index numberOfInputSymbols.
        int[][] symbolCodeTable = new int[numberOfInputSymbols + 1][4];
        int[][] huffmanRunCodeTable;
        int[][] huffmanCodeTable;
        if (huffmanCoded)
        {
            int count = 0;
            paramS.alignToByte();
            // run-length code lengths for the symbol ID huffman table
            int[][] runCodeTable = new int[36][4];
            int value;
            while (count < 32)
            {
                // Each entry holds a value followed by its 4-bit prefix length read from the
                // stream: values 0-31 first, then the run codes 259, 515 and 523. Entry 35, with
                // -1 in its third field, closes the table for buildTable.
                value = paramS.readBits(4);
                runCodeTable[count] = new int[] { count, value, 0, 0 };
                count++;
            }
            runCodeTable[32] = new int[] { 259, paramS.readBits(4), 2, 0 };
            runCodeTable[33] = new int[] { 515, paramS.readBits(4), 3, 0 };
            runCodeTable[34] = new int[] { 523, paramS.readBits(4), 7, 0 };
            runCodeTable[35] = new int[] { 0, 0, -1 };

            huffmanRunCodeTable = IntegerDecoder.buildTable(runCodeTable, 35);

            for (count = 0; count < numberOfInputSymbols; count++)
            {
                symbolCodeTable[count] = new int[] { count, 0, 0, 0 };
            }

            // Decoded values above 512 give value-512 symbols a length of zero, values 257-512
            // repeat the previous symbol's length value-256 times, and smaller values are a
            // literal length for one symbol. Runs stop at numberOfInputSymbols. For example, 260
            // copies the previous length to the next 4 symbols.
            count = 0;
            while (count < numberOfInputSymbols)
            {
                int codeValue = integerDecoder.decode(huffmanRunCodeTable);
                int runLength;
                if (codeValue > 512)
                {
                    runLength = codeValue - 512;
                    while ((runLength != 0) && (count < numberOfInputSymbols))
                    {
                        symbolCodeTable[(count++)][1] = 0;
                        runLength--;
                    }
                }
                else if (codeValue > 256)
                {
                    runLength = codeValue - 256;
                    while ((runLength != 0) && (count < numberOfInputSymbols))
                    {
                        symbolCodeTable[count][1] = symbolCodeTable[(count - 1)][1];
                        count++;
                        runLength--;
                    }
                }
                else
                {
                    symbolCodeTable[(count++)][1] = codeValue;
                }
            }

            // The closing entry with -1 ends the symbol table given to buildTable, and the stream
            // is realigned before the region data is read.
            symbolCodeTable[numberOfInputSymbols][1] = 0;
            symbolCodeTable[numberOfInputSymbols][2] = -1;

            huffmanCodeTable = IntegerDecoder.buildTable(symbolCodeTable, numberOfInputSymbols);
            paramS.alignToByte();
        }
        else
        {
            // Arithmetic mode needs no code table; integer stats are reset for
            // symbolCodeLength-bit symbol IDs and the decoder is started at the current stream
            // position.
            huffmanCodeTable = (int[][])null;

            huffmanDecoder.resetIntStats(symbolCodeLength);
            huffmanDecoder.start();
        }
        if (sbRefine != 0)
        {
            // Refinement statistics always start fresh here, since a null table is passed.
            HuffmanDecoder.HuffmanTable table = null;

            huffmanDecoder.resetRefinementStats(rTemplate, table);
        }
        // The region bitmap uses the width and height inherited from RegionSegment. Once
        // readTextRegion has filled it, it goes to composeRegion together with the intermediate
        // flag.
        Bitmap regionBitmap = new Bitmap(width, height, huffmanDecoder, integerDecoder, mmrDecoder);

        regionBitmap.readTextRegion(huffmanCoded, sbRefine != 0, numInstances, logStripSize, numberOfInputSymbols, huffmanCodeTable, symbolCodeLength, inputSymbolsArray, defaultPixel, combOp, transposed != 0, refCorner, dsOffset, fsTable, dsTable, dtTable, rdwTable, rdhTable, rdxTable, rdyTable, refinementTable, rTemplate, sbAt, paramS);

        composeRegion(decoder, regionBitmap, intermediate);
        paramS.alignToByte();
    }

    @Override
    public String toString()
    {
        return "SD_HUFF=" + sbHuffman + " SB_REFINE=" + sbRefine + " LOG_SB_STRIPS=" + logStripSize + " SB_STRIPS=" + stripSize + " REF_CORNER=" + refCorner + " TRANSPOSED=" + transposed + " SB_COMB_OP=" + combOp + " SB_DEF_PIXEL=" + defaultPixel + " SB_DS_OFFSET=" + dsOffset + " SB_R_TEMPLATE=" + rTemplate + " SB_NUM_INSTANCES=" + numInstances;
    }
}
