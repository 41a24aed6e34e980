/*
 * Parses a JBIG2 symbol dictionary segment: a 16-bit flags word, optional adaptive-template bytes
 * and two symbol counts. It then decodes the new symbol bitmaps and selects which symbols to
 * export. Symbols exported by referred dictionaries (segment type 0) come first in a combined
 * array, followed by the new symbols, decoded one height class at a time. Values are read through
 * integerDecoder with fixed tables when sdHuffman is set, and through huffmanDecoder's statistics
 * otherwise. getSymbol and getSymbols return only the exported subset, so a referring segment sees
 * null until parse has run.
 */
package welroren.secsignersigg;

import java.io.EOFException;
import java.util.Arrays;

public class SymbolDictionarySegment
  extends Segment
{
  
  public int sdTemplate;
  public int sdHuffman;
  public int sdRefAgg;
  public int sdHuffDh;
  public int sdHuffDw;
  public int sdHuffBmSize;
  public int sdHuffAggInst;
  public int bitmapCcUsed;
  public int bitmapCcRetained;
  public int[][] dhTable;
  public int[][] dwTable;
  public int[][] bmSizeTable;
  public int sdrTemplate;
  public int[][] aggInstTable;
  public int numNewSymbols;
  public int numExportedSymbols;
  /**
   * Adaptive-template bytes: all 8 are filled for sdTemplate 0, only the first 2 for other
   * templates, and none in Huffman mode.
   */
  private byte[] sdAt = new byte[8];
  /**
   * Holds the exported symbols only, sized to numExportedSymbols, and stays null until
   * decodeSymbols runs.
   */
  private Bitmap[] symbols;
  private byte[] sdrAt;
  /**
   * Statistics retained for later dictionaries. genericDecodingState holds the generic-region
   * stats and genericContextState the refinement stats, and a later dictionary's decodeSymbols
   * reads them back in that pairing.
   */
  public HuffmanDecoder.HuffmanTable genericContextState;
  public HuffmanDecoder.HuffmanTable genericDecodingState;
  
  public SymbolDictionarySegment()
  {
    Arrays.fill(sdAt, (byte)0);
    sdrAt = new byte[4];
    Arrays.fill(sdrAt, (byte)0);
  }
  
  /**
   * Returns null for an undecoded dictionary or for an index outside 0..length-1 instead of
   * throwing.
   */
  public Bitmap getSymbol(int blockIndex)
  {
    if (symbols == null) {
      return null;
    }
    if ((blockIndex < 0) || (blockIndex >= symbols.length)) {
      return null;
    }
    return symbols[blockIndex];
  }
  
  public Bitmap[] getSymbols()
  {
    return symbols;
  }
  
  @Override
  public void parse(ByteArrayBitInputStream source, Jbig2Decoder decoder)
    throws EOFException
  {
    // A segment that is too short is only logged; parsing continues regardless.
    if (getDataLength() < 10) {
      Logger.logInfo("specified segment data is to small to contain a symbol dictionary");
    }
    short infoData = source.readShort();
    
    // Flag bits: 0 Huffman, 1 refinement/aggregation, 2-3 DH table, 4-5 DW table, 6 BMSIZE table,
    // 7 aggregate-instance table, 8-9 context used/retained, 10-11 template, 12 refinement
    // template. For example, 0x0C05 gives sdHuffman 1, sdHuffDh 1, sdHuffDw 0 and sdTemplate 3.
    sdHuffman = (infoData & 0x1);
    sdRefAgg = (infoData >> 1 & 0x1);
    sdHuffDh = (infoData >> 2 & 0x3);
    sdHuffDw = (infoData >> 4 & 0x3);
    sdHuffBmSize = (infoData >> 6 & 0x1);
    sdHuffAggInst = (infoData >> 7 & 0x1);
    bitmapCcUsed = (infoData >> 8 & 0x1);
    bitmapCcRetained = (infoData >> 9 & 0x1);
    sdTemplate = (infoData >> 10 & 0x3);
    sdrTemplate = (infoData >> 12 & 0x1);
    if (sdHuffman != 0)
    {
      // For DH selector value 2, which takes the invalid branch, and value 3, a custom table that
      // is only logged, dhTable is left unassigned and stays null on a fresh segment.
      int huffDh = (infoData & 0xC) >> 2;
      switch (huffDh)
      {
      case 0: 
        dhTable = MmrCodeTables.tableB4;
        break;
      case 1: 
        dhTable = MmrCodeTables.tableB5;
        break;
      case 3: 
        Logger.logInfo("customized DH huffman table");
        break;
      default: 
        Logger.logInfo("invalid DH huffman table with type " + huffDh);
      }
      // DW uses the same scheme: only selectors 0 and 1 assign a table.
      int huffDw = (infoData & 0x30) >> 4;
      switch (huffDw)
      {
      case 0: 
        dwTable = MmrCodeTables.tableB2;
        break;
      case 1: 
        dwTable = MmrCodeTables.tableB3;
        break;
      case 3: 
        Logger.logInfo("customized DW huffman table");
        break;
      default: 
        Logger.logInfo("invalid DW huffman table with type " + huffDw);
      }
      // Bits 6 and 7 each choose between the fixed tableB1 and a custom table; a custom table is
      // only logged and leaves its field unassigned.
      if ((infoData & 0x40) != 0) {
        Logger.logInfo("customized BMSIZE huffman table");
      } else {
        bmSizeTable = MmrCodeTables.tableB1;
      }
      if ((infoData & 0x80) != 0) {
        Logger.logInfo("customized REFAGG huffman table");
      } else {
        aggInstTable = MmrCodeTables.tableB1;
      }
    }
    else
    {
      // Without Huffman coding the table selector bits are expected to be zero; nonzero values are
      // only logged.
      if ((infoData & 0xC) != 0) {
        Logger.logInfo("SDHUFF parameter is 0 but table SDHUFFDH is not defined");
      }
      if ((infoData & 0x30) != 0) {
        Logger.logInfo("SDHUFF parameter is 0 but table SDHUFFDW is not defined");
      }
    }
    if (sdHuffman == 0) {
      if (sdTemplate == 0) {
        source.readFully(sdAt, 0, 8);
      } else {
        source.readFully(sdAt, 0, 2);
      }
    }
    // Refinement AT bytes follow only when aggregation is on and refinement template 0 is chosen,
    // and all 4 bytes of sdrAt are read.
    if ((sdRefAgg != 0) && (sdrTemplate == 0)) {
      source.readFully(sdrAt);
    }
    numExportedSymbols = source.readInt();
    
    numNewSymbols = source.readInt();
    if ((infoData & 0x100) != 0) {
      Logger.logInfo("bitmap coding context is marked as retained");
    }
    decodeSymbols(source, decoder);
  }
  
  /**
   * Builds the combined symbol array, decodes each height class, then reads the export runs. The
   * stream must be positioned right after the header read by parse, because the table path and the
   * statistics path both continue reading from it in sequence.
   */
  private final void decodeSymbols(ByteArrayBitInputStream source, Jbig2Decoder decoder)
    throws EOFException
  {
    int numberOfInputSymbols = 0;
    int hcDeltaWidth = 0;
    int hcDeltaHeight = 0;
    
    SymbolDictionarySegment lastDictionary = null;
    
    int numberOfNewSymbols = numNewSymbols;
    int numberOfExportedSymbols = numExportedSymbols;
    if ((numberOfNewSymbols < 0) || (numberOfExportedSymbols < 0)) {
      throw new EOFException("invalid symbol count in symbol dictionary");
    }
    
    int symCodeLen = 0;
    
    int referredCount = getReferredSegmentCount();
    int[] referred = getReferredSegments();
    
    boolean huffman = sdHuffman != 0;
    boolean arithmeticCoding = !huffman;
    
    int tableSegmentCount = 0;
    // The first pass only sums the exported counts of referred dictionaries, checking in long
    // arithmetic so the sum throws rather than wrap past Integer.MAX_VALUE, and counts type 53
    // segments.
    for (int i = 0; i < referredCount; i++)
    {
      Segment segment = decoder.findSegment(referred[i]);
      if (segment.getSegmentType() == 0) {
        int exported = ((SymbolDictionarySegment)segment).numExportedSymbols;
        if ((exported < 0) || ((long)numberOfInputSymbols + exported > Integer.MAX_VALUE)) {
          throw new EOFException("invalid symbol count in referred symbol dictionary");
        }
        numberOfInputSymbols += exported;
      } else if (segment.getSegmentType() == 53) {
        tableSegmentCount++;
      }
    }
    // Exported symbols can only come from the input and new symbols, so a larger export count is
    // rejected up front.
    if (((long)numberOfInputSymbols + numberOfNewSymbols > Integer.MAX_VALUE) || (numberOfExportedSymbols > numberOfInputSymbols + numberOfNewSymbols)) {
      throw new EOFException("invalid symbol count in symbol dictionary");
    }
    // symCodeLen is the bit count needed to index every input and new symbol, capped at 31. For
    // example, 8 symbols give 3 because 1<<3 is not below 8, 9 symbols give 4, and 0 or 1 give 0.
    while ((symCodeLen < 31) && (1 << symCodeLen < numberOfInputSymbols + numberOfNewSymbols)) {
      symCodeLen++;
    }
    int symbolCodeLength = symCodeLen;
    
    Bitmap[] newSymbols = new Bitmap[numberOfInputSymbols + numberOfNewSymbols];
    
    int tmpSymbols = 0;
    // Input symbols are copied in referral order, so indices 0..numberOfInputSymbols-1 follow that
    // order. lastDictionary ends up as the last referred dictionary, whose retained statistics are
    // used below.
    for (int i = 0; i < referredCount; i++)
    {
      Segment segment = decoder.findSegment(referred[i]);
      if (segment.getSegmentType() == 0)
      {
        lastDictionary = (SymbolDictionarySegment)segment;
        for (int j = 0; j < lastDictionary.numExportedSymbols; j++)
        {
          newSymbols[tmpSymbols] = lastDictionary.getSymbol(j);
          tmpSymbols++;
        }
      }
    }
    HuffmanDecoder huffmanDecoder = decoder.getHuffmanDecoder();
    IntegerDecoder integerDecoder = decoder.getIntegerDecoder();
    MmrDecoder mmrDecoder = decoder.getMmrDecoder();
    int deltaHeight;
    int deltaWidth;
    if (arithmeticCoding)
    {
      // When context reuse is flagged and a referred dictionary exists, generic stats start from
      // that dictionary's saved state instead of fresh ones. Integer stats always restart for the
      // current symbol code length.
      if ((bitmapCcUsed != 0) && (lastDictionary != null)) {
        huffmanDecoder.resetGenericStats(sdTemplate, lastDictionary.genericDecodingState);
      } else {
        huffmanDecoder.resetGenericStats(sdTemplate, null);
      }
      huffmanDecoder.resetIntStats(symbolCodeLength);
      huffmanDecoder.start();
    }
    if (sdRefAgg != 0) {
      if ((bitmapCcUsed != 0) && (lastDictionary != null)) {
        huffmanDecoder.resetRefinementStats(sdrTemplate, lastDictionary.genericContextState);
      } else {
        huffmanDecoder.resetRefinementStats(sdrTemplate, null);
      }
    }
    int[] symbolWidth = new int[numberOfNewSymbols];
    int heightClassHeight = 0;
    int i = 0;
    // Each pass decodes one height class: a height delta, then width deltas until the decoder
    // reports an invalid value through isLastValueValid. For example, height deltas 10 and then -2
    // give class heights 10 and 8; a negative running height throws.
    while (i < numberOfNewSymbols)
    {
      if (huffman) {
        deltaHeight = integerDecoder.decode(dhTable);
      } else {
        deltaHeight = huffmanDecoder.decodeInt(huffmanDecoder.deltaHeightStats);
      }
      hcDeltaHeight = deltaHeight;
      
      heightClassHeight += hcDeltaHeight;
      if (heightClassHeight < 0) {
        throw new EOFException("invalid height class height in symbol dictionary");
      }
      
      int widthClassWidth = 0;
      int widthTotal = 0;
      
      int firstSymbol = i;
      for (;;)
      { boolean ok;
        if (huffman)
        {
          deltaWidth = integerDecoder.decode(dwTable);
          ok = integerDecoder.isLastValueValid();
        }
        else
        {
          deltaWidth = huffmanDecoder.decodeInt(huffmanDecoder.deltaWidthStats);
          ok = huffmanDecoder.isLastValueValid();
        }
        if (!ok) {
          break;
        }
        if (i >= numberOfNewSymbols) {
          throw new EOFException("more symbols than declared in symbol dictionary");
        }
        hcDeltaWidth = deltaWidth;
        
        // Widths are cumulative within a class: deltas 4, 2 and -3 give widths 4, 6 and 3.
        // widthTotal grows only in the collective-bitmap case, where it becomes the width of the
        // collective bitmap.
        widthClassWidth += hcDeltaWidth;
        if ((widthClassWidth < 0) || ((long)widthTotal + widthClassWidth > Integer.MAX_VALUE)) {
          throw new EOFException("invalid symbol width in symbol dictionary");
        }
        // With Huffman coding and no aggregation, this branch only records widths; the pixels are
        // read after the class as one collective bitmap.
        if ((huffman) && (sdRefAgg == 0))
        {
          symbolWidth[i] = widthClassWidth;
          widthTotal += widthClassWidth;
        }
        else
        {
          int symbolBitmapWidth = widthClassWidth;
          int symbolBitmapHeight = heightClassHeight;
          if (sdRefAgg == 1)
          {
            int refAggNumInstances;
            if (huffman) {
              refAggNumInstances = integerDecoder.decode(aggInstTable);
            } else {
              refAggNumInstances = huffmanDecoder.decodeInt(huffmanDecoder.aggregateInstanceStats);
            }
            // A single instance is a refinement of one earlier symbol shifted by refDx and refDy.
            // More instances are decoded as a small text region over the symbols known so far.
            if (refAggNumInstances == 1)
            {
              int idIndex;
              int refDx;
              int refDy;
              if (huffman)
              {
                // In Huffman mode the symbol ID is a raw symCodeLen-bit field. After the offsets
                // the stream is byte-aligned and huffmanDecoder restarted, because the refinement
                // region is then read through huffmanDecoder.
                idIndex = source.readBits(symCodeLen);
                refDx = integerDecoder.decode(MmrCodeTables.tableB15);
                refDy = integerDecoder.decode(MmrCodeTables.tableB15);
                source.alignToByte();
                huffmanDecoder.start();
              }
              else
              {
                idIndex = (int)huffmanDecoder.decodeSymbolId(symCodeLen, huffmanDecoder.symbolIdStats);
                refDx = huffmanDecoder.decodeInt(huffmanDecoder.refDxStats);
                refDy = huffmanDecoder.decodeInt(huffmanDecoder.refDyStats);
              }
              // Only input symbols and new symbols already finished in this dictionary may be
              // referenced; index numberOfInputSymbols + i is the symbol being built.
              if ((idIndex < 0) || (idIndex >= numberOfInputSymbols + i)) {
                throw new EOFException("invalid symbol id in symbol dictionary");
              }
              Bitmap refBitmap = newSymbols[idIndex];
              
              Bitmap newBitmap = new Bitmap(symbolBitmapWidth, symbolBitmapHeight, huffmanDecoder, integerDecoder, mmrDecoder);
              
              newBitmap.readRefinementRegion(sdrTemplate, false, refBitmap, refDx, refDy, sdrAt);
              
              newSymbols[(numberOfInputSymbols + i)] = newBitmap;
            }
            else
            {
              Bitmap newBitmap = new Bitmap(symbolBitmapWidth, symbolBitmapHeight, huffmanDecoder, integerDecoder, mmrDecoder);
              
              int[][] refinementAreaOffset = (int[][])null;
              
              // Aggregates are read as a text region with refinement always on, strip log size 0,
              // no code table, refCorner 1, dsOffset 0 and no transposition. Fixed tables are B6,
              // B8 and B11 for FS, DS and DT, B15 for all four refinement deltas and B1 for the
              // refinement size.
              int[][] integerTable = MmrCodeTables.tableB6;
              int[][] integerTable2 = MmrCodeTables.tableB8;
              int[][] integerTable3 = MmrCodeTables.tableB11;
              int[][] integerTable4 = MmrCodeTables.tableB15;
              int[][] integerTable5 = MmrCodeTables.tableB15;
              int[][] integerTable6 = MmrCodeTables.tableB15;
              int[][] integerTable7 = MmrCodeTables.tableB15;
              int[][] integerTable8 = MmrCodeTables.tableB1;
              
              newBitmap.readTextRegion(huffman, true, refAggNumInstances, 0, numberOfInputSymbols + i, refinementAreaOffset, symCodeLen, newSymbols, 0, 0, false, 1, 0, integerTable, integerTable2, integerTable3, integerTable4, integerTable5, integerTable6, integerTable7, integerTable8, sdrTemplate, sdrAt, source);
              
              newSymbols[(numberOfInputSymbols + i)] = newBitmap;
            }
          }
          else
          {
            // Arithmetic mode without aggregation reads each symbol directly as a generic region
            // using sdTemplate and the sdAt bytes.
            Bitmap newBitmap = new Bitmap(symbolBitmapWidth, symbolBitmapHeight, huffmanDecoder, integerDecoder, mmrDecoder);
            
            newBitmap.readGenericRegion(false, sdTemplate, false, false, null, sdAt, 0);
            
            newSymbols[(numberOfInputSymbols + i)] = newBitmap;
          }
        }
        i++;
      }
      // height class stored as one collective bitmap that is split into the symbols afterwards
      if ((huffman) && (sdRefAgg == 0))
      {
        // bmSizeSelection 0 means the bitmap is stored uncompressed. Its byte count,
        // heightClassHeight times ceil(widthTotal/8), is checked in long arithmetic against the
        // segment length before anything is allocated. A nonzero value is passed to
        // readGenericRegion as its last argument.
        int bmSizeSelection = integerDecoder.decode(bmSizeTable);
        source.alignToByte();
        if ((bmSizeSelection == 0) && ((long)heightClassHeight * (((long)widthTotal + 7) >> 3) > getDataLength())) {
          throw new EOFException("collective bitmap exceeds segment data");
        }
        
        Bitmap collectiveBitmap = new Bitmap(widthTotal, heightClassHeight, huffmanDecoder, integerDecoder, mmrDecoder);
        if (bmSizeSelection == 0)
        {
          // Rows are padded to whole bytes. widthTotal 13 gives bytesPerRow 2 and 3 padding bits,
          // so each row uses all 8 bits of its first byte and bits 7 down to 3 of its last, 13
          // pixels in all; a multiple of 8 gives no padding.
          int amountOfPaddedRowBits = (8 - widthTotal % 8) % 8;
          
          int bytesPerRow = (int)Math.ceil(widthTotal / 8.0D);
          
          // The flat array has one element per stored byte, and the loop that follows splits it
          // into rows of bytesPerRow.
          short[] collectiveBitmapData = new short[heightClassHeight * (widthTotal + 7 >> 3)];
          
          source.readBytes(collectiveBitmapData);
          
          short[][] collBitmapData = new short[heightClassHeight][bytesPerRow];
          
          int count = 0;
          for (int y = 0; y < heightClassHeight; y++) {
            for (int x = 0; x < bytesPerRow; x++)
            {
              collBitmapData[y][x] = collectiveBitmapData[count];
              count++;
            }
          }
          int row = 0;
          int col = 0;
          // Pixels are taken most significant bit first; col resets and row advances at each row's
          // last byte.
          for (int y = 0; y < heightClassHeight; y++) {
            for (int x = 0; x < bytesPerRow; x++) {
              if (x == bytesPerRow - 1)
              {
                short amountizzle = collBitmapData[y][x];
                for (int c = 7; c >= amountOfPaddedRowBits; c--)
                {
                  collectiveBitmap.setPixel(col, row, (amountizzle & 1 << c) >> c);
                  col++;
                }
                row++;
                col = 0;
              }
              else
              {
                short amountizzle = collBitmapData[y][x];
                for (int c = 7; c >= 0; c--)
                {
                  collectiveBitmap.setPixel(col, row, (amountizzle & 1 << c) >> c);
                  col++;
                }
              }
            }
          }
        }
        else
        {
          collectiveBitmap.readGenericRegion(true, 0, false, false, null, null, bmSizeSelection);
        }
        int offset = 0;
        // The collective bitmap is cut into consecutive column slices of each symbol's width;
        // widths 4, 6 and 3 give offsets 0, 4 and 10.
        for (int j = firstSymbol; j < i; j++)
        {
          Bitmap symbolBitmap = collectiveBitmap.getSubBitmap(offset, 0, symbolWidth[j], heightClassHeight);
          
          newSymbols[(numberOfInputSymbols + j)] = symbolBitmap;
          offset += symbolWidth[j];
        }
      }
    }
    // Export flags alternate run by run, starting with not exported. For 5 symbols and runs 2 and
    // 3, symbols 0-1 are skipped and 2-4 exported. A run past the combined array, or exports
    // beyond numExportedSymbols, throws; if fewer symbols are exported, the remaining entries stay
    // null.
    symbols = new Bitmap[numberOfExportedSymbols];
    
    boolean exportFlag = false;
    int tmpIndex = 0;
    int exIndex = 0;
    while (tmpIndex < numberOfInputSymbols + numberOfNewSymbols)
    {
      int exportRunLength;
      if (huffman) {
        exportRunLength = integerDecoder.decode(MmrCodeTables.tableB1);
      } else {
        exportRunLength = huffmanDecoder.decodeInt(huffmanDecoder.exportRunStats);
      }
      if ((exportRunLength < 0) || ((long)tmpIndex + exportRunLength > numberOfInputSymbols + numberOfNewSymbols)) {
        throw new EOFException("invalid export run length in symbol dictionary");
      }
      if (exportFlag)
      {
        if ((long)exIndex + exportRunLength > numberOfExportedSymbols) {
          throw new EOFException("more exported symbols than declared in symbol dictionary");
        }
        for (int j = 0; j < exportRunLength; j++)
        {
          symbols[exIndex] = newSymbols[tmpIndex];
          exIndex++;
          tmpIndex++;
        }
        exportFlag = false;
      }
      else
      {
        tmpIndex += exportRunLength;
        exportFlag = true;
      }
    }
    // When retention is flagged in arithmetic mode, the generic stats are stored through copy(),
    // and the refinement stats too when aggregation is on. A later dictionary reuses them through
    // bitmapCcUsed.
    if ((!huffman) && (bitmapCcRetained == 1))
    {
      genericDecodingState = huffmanDecoder.genericRegionStats.copy();
      if (sdRefAgg == 1) {
        genericContextState = huffmanDecoder.refinementRegionStats.copy();
      }
    }
    // Leaves the stream at a byte boundary after the last coded bits.
    source.alignToByte();
  }
  
  @Override
  public String toString()
  {
    return "SD_HUFF=" + sdHuffman + " SD_REF_AGG=" + sdRefAgg + " SDHUFF_DH=" + sdHuffDh + " SDHUFF_DW=" + sdHuffDw + " SDHUFF_BM_SIZE=" + sdHuffBmSize + " SDHUFF_AGG_INST=" + sdHuffAggInst + " BITMAP_CC_USED=" + bitmapCcUsed + " BITMAP_CC_RETAINED=" + bitmapCcRetained + " SD_TEMPLATE=" + sdTemplate + " SDR_TEMPLATE=" + sdrTemplate;
  }
}
