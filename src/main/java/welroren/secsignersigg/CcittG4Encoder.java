/*
 * Encodes a packed bitmap into a CCITT Group 4 (two-dimensional) bit stream, one bit per pixel and
 * rows of (columns + 7) / 8 bytes. encode walks each row and compares it with the row before.
 * compressStrip finds the next color change in either row. From those positions encode picks a
 * pass, vertical or horizontal code. writeCode, writeRun and writeEol append variable-length codes
 * through the shared bitBuffer/bitCount accumulator and flush whole bytes into the output array.
 * The first row is compared with an implied all-zero reference row. Because the accumulator lives
 * in fields, encode resets it on entry and is synchronized, so calls on one instance cannot
 * interleave.
 */
package welroren.secsignersigg;

/**
 * CCITT Group 4 encoder.
 */
public class CcittG4Encoder extends TiffEncoder
    {
    /**
     * Each mode table is wrapped as a two-row array because writeCode reads codeType[0][codeRun];
     * only the first row is ever read.
     */
    private static int[][] modeCodesA = new int[][] { CcittTables.passCodes,     CcittTables.passCodes };
    private static int[][] modeCodesB = new int[][] { CcittTables.verticalCodes, CcittTables.verticalCodes };
    private static int[][] modeCodesC = new int[][] { CcittTables.horizontalCodes, CcittTables.horizontalCodes };

    /**
     * Pending output bits, aligned to the top: the next bit to write is bit 31, and bitCount says
     * how many bits below it are valid.
     */
    private int                 bitBuffer;
    private int                 bitCount;
    private int                 columns;
    private int                 rows;
    private int                 bytesPerRow;
    /**
     * Start column of every row; set to 0 here and not changed anywhere in this class.
     */
    private int                 refPosition;
    private boolean             invertOutput;

    /**
     * @param directory
     * @param columns
     * @param rows
     * @param invertOutput
     */
    public CcittG4Encoder(TiffDirectory directory, int columns, int rows, boolean invertOutput)
        {
        super(directory);

        this.columns      = columns;
        this.rows         = rows;
        this.invertOutput = invertOutput;
        // Source rows are padded to whole bytes: 10 columns need 2 bytes, and 1728 columns need
        // 216.
        bytesPerRow       = ((columns + 7) / 8);
        refPosition       = 0;
        }

    /**
     * @param sourceBuffer
     * @param encodeBuffer
     * @return int
     */
    public synchronized int encode(byte[] sourceBuffer, byte[] encodeBuffer)
        {
        // A null refBuffer marks the first row; compressStrip then returns lineEnd for every
        // search, so the reference row behaves as all zeros.
        byte[]      refBuffer       = null;
        int         refOffset       = 0;
        int         encOffset       = 0;
        int         srcOffset       = 0;
        int         a0Position;
        int         a0Color         = 0;
        int         a1Position;
        int         a2Position;
        int         b1Position;
        int         b2Position;
        int         lineEnd;
        int         a0a1Distance;
        int         columnsLeft;
        int         rowsLeft;
        int         bytesUsed;

        // Cleared so that bits left over from an earlier call do not leak into this output.
        bitCount    = 0;
        bitBuffer   = 0;
        columnsLeft = columns;
        rowsLeft    = rows;

        while (rowsLeft != 0)
            {
            rowsLeft--;
            a0Color    = 0;   // color of the run starting at a0
            a0Position = refPosition;
            a1Position = a0Position;
            // lineEnd is the exclusive column bound passed to every compressStrip search in this
            // row.
            lineEnd    = a0Position + columnsLeft;

            ////////////////////////////////////////////////
            //
            //  Determine a1 position
            //
            if ((((sourceBuffer[srcOffset + (a0Position >>> 3)] & 0xff) >>> (7 - (a0Position & 7))) & 1) == 0)
                {
                // When the first pixel is 0, a1 is the first change after it. When it is 1, a1
                // stays at a0, so the first run (color 0) has length zero.
                a1Position = compressStrip(sourceBuffer, srcOffset, a0Position, lineEnd);
                }

            ////////////////////////////////////////////////
            //
            //  Determine b1 position
            //
            int refColor;
            if (refBuffer == null)
                {
                refColor = 0;
                }
            else
                {
                // Pixels are read most significant bit first: byte column >>> 3, shifted right by
                // 7 - (column & 7). For column 10 that is byte 1, shifted by 5.
                refColor = ((refBuffer[refOffset + (a0Position >>> 3)] & 0xff) >>> (7 - (a0Position & 7))) & 1;
                }

            if (refColor != 0)
                {
                // A 1 in the reference row at a0 makes b1 equal to a0; otherwise b1 is the first
                // change after a0.
                b1Position = a0Position;
                }
            else
                {
                b1Position = compressStrip(refBuffer, refOffset, a0Position, lineEnd);
                }

            while (true)
                {
                ////////////////////////////////////////////////
                //
                //  Determine b2 transition
                //
                b2Position = compressStrip(refBuffer, refOffset, b1Position, lineEnd);
                // b2 is the next change after b1 in the reference row. If it lies left of a1, the
                // reference run ends before the coding row changes, so a pass code is written and
                // a0 jumps to b2.
                if (b2Position < a1Position)
                    {
                    bytesUsed = writeCode(encodeBuffer, encOffset, modeCodesA, 0); //pass mode
                    encOffset += bytesUsed;

                    ////////////////////////////////////////////////
                    //
                    //  Move a0 to underneath b2 (next loop)
                    //
                    a0Position = b2Position;
                    }
                else
                    {
                    ////////////////////////////////////////////////
                    //
                    //  Determine difference a1b1
                    //
                    a0a1Distance = b1Position - a1Position + 3;
                    // The distance is b1 - a1 offset by 3, so the range 0..6 covers |a1 - b1| <= 3
                    // and indexes the vertical code table. For example, a1 = 10 and b1 = 12 gives
                    // 5. Changes farther apart fall back to horizontal mode.
                    if ((a0a1Distance <= 6) && (a0a1Distance >= 0))
                        {
                        bytesUsed  = writeCode(encodeBuffer, encOffset, modeCodesB, a0a1Distance);
                        encOffset += bytesUsed;    //vertical mode
                        a0Position = a1Position;
                        }
                    else
                        {
                        // In horizontal mode, a2 is the next change after a1. The mode code is
                        // followed by two runs: a0..a1 in a0Color, then a1..a2 in the opposite
                        // color. a0 then moves to a2.
                        a2Position   = compressStrip(sourceBuffer, srcOffset, a1Position, lineEnd);
                        bytesUsed    = writeCode(encodeBuffer, encOffset, modeCodesC, 0); //horizontal mode
                        encOffset   += bytesUsed;
                        bytesUsed    = writeRun(encodeBuffer, encOffset, a1Position - a0Position, a0Color);
                        encOffset   += bytesUsed;
                        bytesUsed    = writeRun(encodeBuffer, encOffset, a2Position - a1Position, a0Color ^ 1);
                        encOffset   += bytesUsed;
                        a0Position   = a2Position;
                        }
                    }

                // The row is finished once a0 reaches lineEnd; every position comes from
                // compressStrip, which caps its result at lineEnd, so a0 never passes it.
                if (a0Position >= lineEnd)
                    {
                    break;
                    }

                // The color at the new a0 is read from the source pixel, and a1 and b1 are the
                // next changes after a0 in the source and reference rows.
                a0Color    = ((sourceBuffer[srcOffset + (a0Position >>> 3)] & 0xff) >>> (7 - (a0Position & 7))) & 1;
                a1Position = compressStrip(sourceBuffer, srcOffset, a0Position, lineEnd);
                b1Position = compressStrip(refBuffer, refOffset, a0Position, lineEnd);

                ////////////////////////////////////////////////
                //
                //  Skip b1 if it has the color of a0
                //
                int b1Color;
                if (refBuffer == null)
                    {
                    b1Color = 0;
                    }
                else
                    {
                    b1Color = ((refBuffer[refOffset + (b1Position >>> 3)] & 0xff) >>> (7 - (b1Position & 7))) & 1;
                    }

                // b1 must be a change towards the color opposite to a0's; if the change found
                // already has a0's color, the following change is taken instead.
                if (b1Color == a0Color)
                    {
                    b1Position = compressStrip(refBuffer, refOffset, b1Position, lineEnd);
                    }
                }

            // The row just coded becomes the reference for the next row, and srcOffset steps one
            // padded row ahead.
            refBuffer        = sourceBuffer;
            refOffset        = srcOffset;
            srcOffset       += bytesPerRow;
            }

        // Ends the stream with a fixed code and flushes every pending bit, padding the last byte
        // with zero bits.
        bytesUsed  = writeEol(encodeBuffer, encOffset);
        encOffset += bytesUsed;

        // When requested, every written byte is mapped through CcittTables.bitReverse before
        // returning.
        if (invertOutput)
            {
            for (int i = 0; i < encOffset; i++)
                encodeBuffer[i] = CcittTables.bitReverse[encodeBuffer[i] & 0xff];
            }

        // Returns the number of bytes written; encodeBuffer must be large enough for the whole
        // stream, since no bound is checked.
        return (encOffset);
        }

    /**
     * Finds the next color change in a row, starting at the given column.
     *
     * @return the column of the change, at most maxColumn
     */
    private static int compressStrip(byte[] sourceBuffer, int srcOffset, int column, int maxColumn)
        {
        // A null buffer means there is no reference row yet, and it is reported as having no
        // change before maxColumn.
        if (sourceBuffer == null)
            return(maxColumn);
        if (column >= maxColumn)
            return(maxColumn);
        int  transPos    = 0;
        int  firstByte   = 0;
        // The column splits into a byte index and a bit within that byte: column 13 gives byte
        // srcOffset + 1, bit 5.
        int  bitsIndex   = column & 0x07;
        int  sourceIdx   = srcOffset + (column >>> 3);
        int  maxIndex    = srcOffset + (maxColumn >>> 3);

        // When maxColumn ends exactly at the end of the array (the last row, with width a multiple
        // of 8), maxIndex is pulled back so the byte scan stays inside the array.
        if (maxIndex == sourceBuffer.length)
            {
            maxIndex--;
            }

        // Starting on a 1 bit, the bytes are inverted so that the search for the next 0 becomes a
        // search for a set bit. The mask 255 >>> bitsIndex clears the bits before the start
        // column.
        if ((sourceBuffer[sourceIdx] & (0x80 >>> bitsIndex)) != 0)
            {
            firstByte   = ~(sourceBuffer[sourceIdx]) & (255 >>> bitsIndex);
            while ((sourceIdx < maxIndex) && !(firstByte != 0))
                {
                sourceIdx++;
                firstByte = ~(sourceBuffer[sourceIdx]) & 255;
                }
            }
        else
            {
            // Starting on a 0 bit, the first set bit at or after column marks the change. Column 2
            // masks with 255 >>> 2 = 0x3F, clearing the two earlier bits. The result is the byte's
            // start column plus CcittTables.leadingZeros of the masked byte, capped at maxColumn.
            firstByte   = sourceBuffer[sourceIdx] & (255 >>> bitsIndex);
            if (firstByte != 0)
                {
                transPos = (sourceIdx - srcOffset) << 3;
                return (Math.min(transPos + CcittTables.leadingZeros[firstByte], maxColumn));
                }
            while (sourceIdx < maxIndex)
                {
                sourceIdx++;
                firstByte = (sourceBuffer[sourceIdx] & 255);
                if (firstByte != 0)
                    {
                    transPos = (sourceIdx - srcOffset) << 3;
                    return (Math.min(transPos + CcittTables.leadingZeros[firstByte], maxColumn));
                    }
                }
            }
        // When the scan reaches maxIndex without a nonzero byte, the last examined byte decides
        // the result, and Math.min keeps it no greater than maxColumn.
        transPos   = (sourceIdx - srcOffset) << 3;
        return (Math.min(transPos + CcittTables.leadingZeros[firstByte], maxColumn));
        }

    //////////////////////////////////////////////////////////////////
    //
    //  Append a run length code to the bitstream
    //
    private final int writeRun(byte[] encodeBuffer, int encOffset, int len, int color)
        {
        // A run length splits into a makeup index len >>> 6 (whole multiples of 64) and a
        // terminating index len & 63: 200 gives 3 and 8. Makeup indexes above 40 are written as
        // repeated index-40 codes first: 3000 gives 46, written as 40 then 6, and terminating 56.
        int  startOffset = encOffset;
        int  makeupIdx   = len >>> 6;
        int  terminalIdx = len & 63;
        int  code;

        if (makeupIdx != 0)
            {
            while (makeupIdx > 40)
                {
                code        = CcittTables.makeupCodes[color][40];
                // Each table entry holds its bit pattern in the top 13 bits and its bit count in
                // the low 16 bits. The pattern is shifted below the bitCount pending bits, then
                // whole bytes are flushed from the top.
                bitBuffer  |= (code & 0xfff80000) >>> bitCount;
                bitCount   += code & 65535;
                while (bitCount > 7)
                    {
                    encodeBuffer[encOffset++] = (byte) (bitBuffer >>> 24);
                    bitBuffer <<= 8;
                    bitCount   -= 8;
                    }
                makeupIdx -= 40;
                }

            code        = CcittTables.makeupCodes[color][makeupIdx];
            bitBuffer  |= (code & 0xfff80000) >>> bitCount;
            bitCount   += code & 65535;
            while (bitCount > 7)
                {
                encodeBuffer[encOffset++] = (byte) (bitBuffer >>> 24);
                bitBuffer <<= 8;
                bitCount   -= 8;
                }
            }

        code        = CcittTables.terminatingCodes[color][terminalIdx];
        bitBuffer  |= (code & 0xfff80000) >>> bitCount;
        bitCount   += code & 65535;
        while (bitCount > 7)
            {
            encodeBuffer[encOffset++] = (byte) (bitBuffer >>> 24);
            bitBuffer <<= 8;
            bitCount   -= 8;
            }

        // Counts only the bytes flushed in this call; bits still pending in bitBuffer are written
        // by a later call.
        return (encOffset - startOffset);
        }

    /**
     * @param encodeBuffer
     * @param encOffset
     * @param codeType
     * @param codeRun
     * @return int
     */
    private final int writeCode(byte[] encodeBuffer, int encOffset, int[][] codeType, int codeRun)
        {
        int  startOffset = encOffset;
        int  code;

        // codeRun selects the entry: 0 for pass and horizontal mode, or the 0..6 distance for
        // vertical mode.
        code        = codeType[0][codeRun];
        bitBuffer  |= (code & 0xfff80000) >>> bitCount;
        bitCount   += code & 65535;
        while (bitCount > 7)
            {
            encodeBuffer[encOffset++] = (byte) (bitBuffer >>> 24);
            bitBuffer <<= 8;
            bitCount   -= 8;
            }

        return (encOffset - startOffset);
        }

    /**
     * @param encodeBuffer
     * @param encOffset
     * @return int
     */
    private final int writeEol(byte[] encodeBuffer, int encOffset)
        {
        int  startOffset = encOffset;

        // Appends a fixed 24-bit value, then loops while any bit is pending, so the final partial
        // byte is written zero-padded.
        bitBuffer  |= 0x00100100 >>> bitCount;
        bitCount   += 24;
        while (bitCount > 0)
            {
            encodeBuffer[encOffset++] = (byte) (bitBuffer >>> 24);
            bitBuffer <<= 8;
            bitCount   -= 8;
            }

        return (encOffset - startOffset);
        }
    }
