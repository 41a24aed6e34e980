/*
 * Decodes CCITT bilevel fax data into packed output with one bit per pixel, one row every
 * bytesPerRow bytes, and black pixels written as set bits by fillRun. decode picks a row loop by
 * compression: readIfd for 2, readEntry for 3 and decodeGroup4 for 4. All loops read input through
 * one shared bit cursor (newByteOffset and bitOffset). readBits and peekBits advance the cursor,
 * skipBits moves it back, and code values come from FaxTables. Each decoded row leaves its
 * changing positions in codingLine, and swapLines turns that array into refLine, the reference
 * line that findChange searches while a 2D row is decoded.
 */
package welroren.secsignersigg;

//// Decoder for CCITT bilevel encoded image data: modified Huffman RLE,
//// T.4 (1D and 2D coded lines) and T.6.

public class CcittFaxDecoder extends TiffDecoder {
 /**
  * 1 takes bits most significant first; 2 passes every byte through FaxTables.reverseBits before
  * use; decode turns any other value into 1.
  */
 private int     fillOrder;

    private int     width;

    private int     height;

    /**
     * Bit position inside input[newByteOffset], counted from the most significant bit, 0 to 7.
     */
    private int     bitOffset;

    private int     bytesPerRow;

    /**
     * 2, 3 or 4; decode throws IllegalArgumentException for anything else.
     */
    private int compression;

    /**
     * T.4 options: when bit value 1 is set, each line carries a tag bit after its EOL; bit value 4
     * selects eolState 1, where zero fill runs up to each EOL.
     */
    private int compOptions;

    /**
     * Index of the input byte the bit cursor is in.
     */
    private int newByteOffset;

    /**
     * Index in refLine where findChange resumes; it is reset to 0 at the start of each 2D row, so
     * within a row the search only moves forward.
     */
    private int refIndex;

    /**
     * Number of valid entries in codingLine after a row; after swapLines it is the length of
     * refLine that findChange scans.
     */
    private int runCount;

    /**
     * 0 finds an EOL by scanning for the first set bit; 1 expects zero fill bytes up to a byte
     * equal to 1.
     */
    private int eolState;

    /**
     * Changing-element arrays: even indices hold positions where a white run ends and odd indices
     * where a black run ends; swapLines exchanges the two through swapTemp.
     */
    private int[] swapTemp, refLine, codingLine;

    private byte[] input;
    
    private byte[] output;

    /**
     * Uses 0 for both option words, so T.4 data is read with EOLs found by bit scan and every line
     * taken as 1D.
     */
    public CcittFaxDecoder(int w, int h, int fillOrder, int compression)
    {
    	this(w, h, fillOrder, compression, 0, 0);
    }

 /**
  * The T.4 option word goes to compOptions, which readEntry reads.
  */
 public CcittFaxDecoder(int w, int h, int fillOrder, int compression, int compressT4Options, int compressT6Options) {
  this.width = w;
  this.height = h;
  this.fillOrder = fillOrder;
  this.eolState = 0;
  this.compression = compression;
  this.compOptions = compressT4Options;
 }

 /**
  * Resets the bit cursor so each call starts at the first bit of input, and rebuilds both
  * changing-element arrays from width; rows go to output at multiples of bytesPerRow.
  */
 public final void decode(byte[] input, byte[] output) throws ImageConversionException, IfdException {
  bitOffset = 0;
  newByteOffset = 0;
  if (fillOrder != 1 && fillOrder != 2) {
   fillOrder = 1;
  }
  // Rounds up to whole bytes: width 1728 gives 216, width 10 gives 2 with 6 padding bits per row.
  bytesPerRow = (width + 7) / 8;

  refLine = new int[width + bytesPerRow + 1000];
  codingLine = new int[width + bytesPerRow + 1000];

  this.input = input;
  this.output = output;
  switch(compression) {
   case 2:  // Compression CCITT modified Huffman RLE
    readIfd();
    break;
   case 3:  // Compression CCITT T.4 bi-level encoding
    readEntry();
    break;
   case 4:  // Compression CCITT T.6 bi-level encoding
    decodeGroup4();
    break;
   default: throw new IllegalArgumentException("TIFFFaxDecoder cant handle compression method " +
                                                TiffImage.compressionName(compression));
       }
    }

 /**
  * Modified Huffman: each row is decoded as an independent 1D row, with no EOL or tag bits read;
  * decodeRow moves to the next byte boundary after each row for this compression.
  */
 private final void readIfd() throws ImageConversionException {
  int dstOffset = 0;
  for (int lines = 0; lines < height; lines++) {
       decodeRow(dstOffset);
              dstOffset += bytesPerRow;
       }
    }

    /**
     * T.4: the first row must be 1D; each later row begins with readTag, where 0 selects the 2D
     * loop below and other values a 1D row through decodeRow. dstOffset starts at the second row
     * because row 0 is written before the loop.
     */
    private final void readEntry() throws ImageConversionException {
  int[] b = new int[2];
  int dstOffset = bytesPerRow;
  eolState = (compOptions & 4) >> 2;
  boolean is1D = (compOptions & 1) == 0;
  int tag;
  // If the first readTag throws, the cursor and eolState are cleared and it is tried once more
  // from bit 0 with scanning EOL detection; a second failure propagates.
  try {
   tag = readTag(true, is1D);
  }catch (Exception ex) {
   newByteOffset = 0;
   bitOffset = 0;
   eolState = 0;
   tag = readTag(true, is1D);
  }
  if (tag != 1) {
   throw new ImageConversionException("first scanline have to be 1d encoded");
  }
  decodeRow(0);
  for (int lines = 1; lines < height; lines++) {
   tag = readTag(false, is1D);
   if (tag == 0) { // 2-D
    // The previous row's changes become the reference line, and codingLine is refilled from index
    // 0 through cr.
    swapLines();
    int lastChangingElement = -1;
    boolean isWhite = true;
    int cr = 0;
    int a0 = 0;
    refIndex = 0;
    while (a0 < width) {
     // b[0] and b[1] receive b1 and b2, the next two changes on refLine past lastChangingElement
     // for the current colour.
     findChange(lastChangingElement, isWhite, b);
     // Reads a 7-bit window; twoDCodes gives the mode in bits 3 to 6 and the code's real length n
     // in bits 0 to 2, and skipBits(7 - n) hands back the unused bits.
     int peek = readBits(7);
     int code = FaxTables.twoDCodes[peek] & 0xFF;
     int mode = (code & 120) >>> 3;
     int n = code & 7;
     // Pass mode: a0 jumps to b2 with no change recorded and the colour kept; a black stretch up
     // to b2 is painted.
     if (mode == 0) { // Pass mode
      if(!isWhite)
       fillRun (dstOffset, a0, b[1] - a0);
      a0 = lastChangingElement = b[1];
      skipBits(7 - n);
     }else if (mode == 1) { // Horizontal mode
      // Horizontal mode: two runs follow in the current colour order, read by readRun; both end
      // positions are stored and the colour stays the same. E.g. white at a0 10 with runs 5 and 3
      // stores 15 and 18, paints bits 15 to 17 and leaves a0 at 18.
      skipBits(7 - n);
      if (isWhite) {
       int a1 = a0 + readRun(true); codingLine[cr++] = a1;
       int blackRun = readRun(false); fillRun (dstOffset, a1, blackRun);
       a0 = a1 + blackRun; codingLine[cr++] = a0;
      } else {
       int blackRun = readRun(false); fillRun (dstOffset, a0, blackRun);
       int a1 = a0 + blackRun; codingLine[cr++] = a1;
       a0 = a1 + readRun(true); codingLine[cr++] = a0;
      }
      lastChangingElement = a0;
     }else if (mode <= 8) { // Vertical mode
      // Vertical mode: modes 2 to 8 place a1 at b1 offset by mode - 5, so mode 2 gives b1 - 3,
      // mode 5 gives b1 and mode 8 gives b1 + 3; the colour then flips.
      int a1 = b[0] + (mode - 5); codingLine[cr++] = a1;
      if (!isWhite) {
       fillRun (dstOffset, a0, a1 - a0);
      }
      lastChangingElement = a1;
      a0 = a1;
      isWhite = !isWhite;
      skipBits(7 - n);
     }else {
      throw new ImageConversionException ("invalid code (" + mode + ") while decoding COMPRESSION_CCITT_T4 compressed data");
     }
    }
    // Closes the row with its end position, so refLine has a terminating entry for the next row.
    codingLine[cr++] = a0;
    runCount = cr;
   }else if (tag == -1) {
    swapLines();
   }else {
    decodeRow (dstOffset);
   }
   dstOffset += bytesPerRow;
  }
 }

    /**
     * T.6: every row is 2D coded against the previous row, with no EOL or tag bits.
     */
    private final void decodeGroup4() throws ImageConversionException {
  runCount = 0;
  // Seeds codingLine with two changes at width; the first swapLines makes this the reference line,
  // so row 0 is coded against a line with no change before its end, an all-white line.
  codingLine[runCount++] = width;
  codingLine[runCount++] = width;
  // Byte offset of the current row in output, advanced by bytesPerRow after each row.
  int currIndex = 0;
  int[] b = new int[2];
  for (int lines = 0; lines < height; lines++) {
   int lastChangingElement = -1;
   boolean isWhite = true;
   int cr = 0;
   int a0 = 0;
   refIndex = 0;
   // Swapping before decoding makes the last finished row the reference, and the seeded line the
   // reference for row 0.
   swapLines();
   while(a0 < width) {
    findChange(lastChangingElement, isWhite, b);
    int peek = readBits(7);
    int code = FaxTables.twoDCodes[peek] & 0xFF;
    int mode = (code & 120) >>> 3;
    int n = code & 7;
    if (mode == 0) { // Pass mode
     if (!isWhite) {
      fillRun (currIndex, a0, b[1] - a0);
     }
     a0 = lastChangingElement = b[1];
     skipBits(7 - n);
    }else if (mode == 1) { // Horizontal mode
     skipBits(7 - n);

     if (isWhite) {
      int a1 = a0 + readRun (true); codingLine[cr++] = a1;
      int blackRun = readRun (false); fillRun (currIndex, a1, blackRun);
      a0 = a1 + blackRun; codingLine[cr++] = a0;
     }else {
      int blackRun = readRun (false); fillRun (currIndex, a0, blackRun);
      int a1 = a0 + blackRun; codingLine[cr++] = a1;
      a0 = a1 + readRun (true); codingLine[cr++] = a0;
     }
     lastChangingElement = a0;
    }else if (mode <= 8) { // Vertical mode
     int a1 = b[0] + (mode - 5); codingLine[cr++] = a1;
     if (!isWhite) {
      fillRun (currIndex, a0, a1 - a0);
     }
     lastChangingElement = a1;
     a0 = a1;
     isWhite = !isWhite;
     skipBits(7 - n);
    }else if (mode == 11) { // Uncompressed mode
                            // Uncompressed mode: the three bits after the mode code must be 111.
                            int     next3Bits = readBits (3);

                            if (next3Bits != 7) {throw new ImageConversionException ("invalid code (" + next3Bits + ") while decoding COMPRESSION_CCITT_T6 compressed data in line " + lines);
          }

                            int     zeroCount = 0;
                            boolean exit = false;

                            // Each pass counts zero bits up to the next 1 bit.
                            while (!exit) {
                                while (readBits (1) != 1) {
                                    zeroCount++;
       }

                                // More than five zeros mark the exit: zeroCount - 6 pixels are
                                // skipped and the bit read next picks the colour the coded row
                                // resumes with.
                                if (zeroCount > 5) {
                                    zeroCount = zeroCount - 6;

                                    if (!isWhite && zeroCount > 0) {
                                        codingLine[cr++] = a0;
         }

                                    a0 += zeroCount;

                                    if (zeroCount > 0) {
                                        isWhite = true;
         }

                                    if (readBits (1) == 0) {
                                        if (!isWhite) {
                                            codingLine[cr++] = a0;
          }

                                        isWhite = true;
         } else {
                                        if (isWhite) {
                                            codingLine[cr++] = a0;
          }

                                        isWhite = false;
         }

                                    exit = true;
        }

                                // With exactly five zeros a0 moves on five white pixels; otherwise
                                // a0 moves on by zeroCount and one black pixel is painted at a0.
                                if (zeroCount == 5) {
                                    if (!isWhite) {
                                        codingLine[cr++] = a0;
         }

                                    a0 += zeroCount;
                                    isWhite = true;
                                } else {
       a0 += zeroCount;
                                    codingLine[cr++] = a0;
                                    fillRun (currIndex, a0, 1);
                                    a0 ++;
       isWhite = false;
      }
       }
    }else {
     throw new ImageConversionException ("invalid code (" + mode + ") while decoding COMPRESSION_CCITT_T6 compressed data in line "+ lines + "@" + a0);
    }
   }

   // Same terminating entry as in readEntry; runCount makes it visible to findChange after the
   // next swap.
   codingLine[cr++] = a0;
   runCount = cr;
   currIndex += bytesPerRow;
  }
    }

    /**
     * Scans refLine in steps of two from just before refIndex, starting at an even index for white
     * and an odd one for black, for the first change greater than a0, which is -1 at row start so
     * a change at 0 still counts. E.g. refLine 4, 9, 20, 25 with white and a0 5 starts at 0,
     * passes 4, and gives b[0] 20 and b[1] 25. If nothing exceeds a0, both keep their earlier
     * values.
     */
    private final void findChange(int a0, boolean isWhite, int[] b) {
        int     i;

        int     start;
        int     beforeRefIndex = Math.max (refIndex - 1, 0);

        if (isWhite) {
            start = beforeRefIndex & ~0x1; // white: start at an even index
        } else {
            start = beforeRefIndex | 0x1; // black: start at an odd index
        }

        for (i = start; i < runCount; i += 2) { // only changes of the same color
            int     temp = refLine[i];

            if (temp > a0) {
                refIndex = i;
                b[0] = temp;
                break;
            }
        }

        if (i + 1 < runCount) {
            b[1] = refLine[i + 1];
        }
    }

    /**
     * Sets runLength bits to 1 from bit 8 * index + a0 of output, clipped at the end of output; a
     * negative start or non-positive length writes nothing. It ORs a partial first byte, writes
     * 0xFF for whole bytes, then ORs the rest. E.g. index 0, a0 5 and runLength 10 set the three
     * low bits of byte 0 and the seven high bits of byte 1.
     */
    private final void fillRun (int index, int a0, int runLength) {
        int     bit = 8 * index + a0;
        // Long arithmetic keeps the end from overflowing int before it is clipped to output.length
        // * 8.
        int     end = (int) Math.min((long) bit + runLength, (long) output.length << 3);

        if (bit < 0 || bit >= end) {
            return;
        }

        int     idx = bit >> 3;
        int     fills = bit & 0x7;

        if (fills > 0) {
            byte    b = output[idx];

            for (int mask = 0x1 << (7 - fills); mask > 0 && bit < end; mask >>= 1, bit++) {
                b |= mask;
            }

            output[idx] = b;
        }

        idx = bit >> 3;

        for (; bit < end - 7; bit += 8) {
            output[idx++] = (byte) 0xff;
        }

        for (; bit < end; bit++) {
            output[bit >> 3] |= (0x1 << (7 - (bit & 0x7)));
        }
    }

    /**
     * Returns the next n bits, most significant first, from the current byte and at most one more,
     * and advances the cursor; past the last byte the second byte reads as zero. E.g. bitOffset 6
     * with n 4 gives shift -2: two bits come from each byte and the cursor ends at bit 2 of the
     * next byte.
     */
    private final int readBits(int n) {
        int     num0, num1, result;
        int     last = input.length - 1;
        int     oldByteOffset = newByteOffset;

        if (fillOrder == 1) {
            num0 = input[oldByteOffset];
            num1 = (oldByteOffset == last) ? (byte) 0x0 : input[oldByteOffset + 1];
        } else {
            num0 = FaxTables.reverseBits[input[oldByteOffset] & 0xFF];
            num1 = (oldByteOffset == last) ?
                    (byte) 0x0 : FaxTables.reverseBits[input[oldByteOffset + 1] & 0xFF];
        }

        int     bitsFirstByte = 8 - bitOffset;
        int     bitsSecondByte = n - bitsFirstByte;

        int     shift = bitsFirstByte - n;

        // The bits fit in the current byte; reaching bit 8 moves the cursor to the next byte.
        if (shift >= 0) {
            bitOffset += n;
            if (bitOffset == 8) {
                bitOffset = 0;
                newByteOffset++;
            }
            result = (num0 & FaxTables.lowBitMasks[bitsFirstByte]) >>> shift;
        } else {
            newByteOffset++;
            bitOffset = bitsSecondByte;
            result = ((num0 & FaxTables.lowBitMasks[bitsFirstByte]) << -shift) |
                     ((num1 & FaxTables.highBitMasks[bitsSecondByte]) >>> (8 - bitsSecondByte));
        }

        return result;
    }

    /**
     * Reads and consumes n bits across up to three bytes, with zeros past the end of input, so
     * callers hand back unused bits with skipBits. E.g. bitOffset 7 and n 12 take 1, 8 and 3 bits,
     * leaving the cursor at bit 3 two bytes further on.
     */
    private final int peekBits(int n) {
        int     num0, num1, num2, result;
        int     oldByteOffset = newByteOffset;
        int     last = input.length - 1;

        if (fillOrder == 1) {
            num0 = input[oldByteOffset];
            if (oldByteOffset == last) {
                num1 = 0x0;
                num2 = 0x0;
            } else if (oldByteOffset + 1 == last) {
                num1 = input[oldByteOffset + 1];
                num2 = 0x0;
            } else {
                num1 = input[oldByteOffset + 1];
                num2 = input[oldByteOffset + 2];
            }
        } else {
            num0 = FaxTables.reverseBits[input[oldByteOffset] & 0xFF];
            if (oldByteOffset == last) {
                num1 = 0x0;
                num2 = 0x0;
            } else if (oldByteOffset + 1 == last) {
                num1 = FaxTables.reverseBits[input[oldByteOffset + 1] & 0xFF];
                num2 = 0x0;
            } else {
                num1 = FaxTables.reverseBits[input[oldByteOffset + 1] & 0xFF];
                num2 = FaxTables.reverseBits[input[oldByteOffset + 2] & 0xFF];
            }
        }

        newByteOffset++;

        int     bitsFirstByte = 8 - bitOffset;
        int     bitsSecondByte = n - bitsFirstByte;
        int     bitsThirdByte = 0;

        if (bitsSecondByte > 8) {
            bitsThirdByte = bitsSecondByte - 8;
            bitsSecondByte = 8;
        }

        // First byte
        result = (num0 & FaxTables.lowBitMasks[bitsFirstByte]) << (n - bitsFirstByte);

        // Second byte
        int     following = (num1 & FaxTables.highBitMasks[bitsSecondByte]) >>> (8 - bitsSecondByte);

        // Possibly have a third byte
        if (bitsThirdByte != 0) {
            following = (following << bitsThirdByte) | (num2 & FaxTables.highBitMasks[bitsThirdByte]) >>> (8 - bitsThirdByte);
            newByteOffset++;
            bitOffset = bitsThirdByte;
        } else if (bitsSecondByte == 8) {
            bitOffset = 0;
            newByteOffset++;
        } else {
            bitOffset = bitsSecondByte;
        }

        return result | following;
 }

    /**
     * Moves the cursor back n bits, crossing at most one byte boundary; lookups read a fixed-width
     * window and then hand back the bits beyond the code's real length. E.g. bitOffset 2 and n 5
     * step back one byte to bit 5.
     */
    private final void skipBits(int n) {
        int     temp = bitOffset - n;

        if (temp < 0) {
            newByteOffset--;
            bitOffset = (8 + temp);
        } else {
            bitOffset = temp;
        }
    }

    /**
     * Decodes one whole run of the given colour for horizontal mode and returns its length without
     * painting it. Table entries hold a continue flag in bit 0, the code length in bits 1 to 4 and
     * the run above them; makeup lengths add up until an entry with bit 0 clear ends the run.
     */
    private final int readRun(boolean isWhite)
        throws ImageConversionException
    {
        int     code = 0;
        int     runLength = 0;
        boolean isWhiteRun = isWhite;

        if (isWhite) {
           while (isWhiteRun) {
                  int initBits = peekBits(10);
                  int entry = FaxTables.whiteCodes[initBits];

                  //Process the 2-bit second-level entries
                  switch ((entry >>> 1) & 0x0000000f) {
                     // Length field 12: the two low bits of the 10-bit window plus two newly read
                     // bits index whiteMakeupCodes, whose entries keep a 3-bit length at bit 1 and
                     // the run from bit 4; the run goes on.
                     case 12:
                     {
             initBits = ((initBits << 2) & 0x0000000c) | readBits(2);
            entry = FaxTables.whiteMakeupCodes[initBits];
                        skipBits(4 - ((entry >>> 1) & 0x00000007));
                        code = (entry >>> 4) & 0x00000fff;
                        runLength += code;
                        break;
                     }
                     // Length field 0 marks a pattern with no code and 15 an EOL; both abort the
                     // row.
                     case 0:
                        throw new ImageConversionException("found an unknown code word during white decoding");
                     case 15:
                        throw new ImageConversionException("found EOL during white decoding");
                     default:
                        code = (entry >>> 5) & 0x000007ff;
                        skipBits(10 - ((entry >>> 1) & 0x0000000f));
                        runLength += code;
                        if ((entry & 0x00000001) == 0) {
                           isWhiteRun = false;
                        }
                  }
            }
        } else {
           while (!isWhiteRun) {
                  // Black runs start from a 4-bit window; a run value of 100 redirects to a 9-bit
                  // lookup in blackLongCodes, and 200 to a 2-bit lookup in extensionCodes.
                  int lookBits = readBits(4);
                  short entry = FaxTables.blackShortCodes[lookBits];
                  int nLength = (entry >>> 1) & 0x0000000f;
                  code = (entry >>> 5) & 0x000007ff;

                  if (code == 100) {
                     lookBits = peekBits(9);
                     entry = FaxTables.blackLongCodes[lookBits];
                     nLength = (entry >>> 1) & 0x0000000f;
                     code = (entry >>> 5) & 0x000007ff;

                     // A long-code length of 12 moves back five of the nine bits and reads a 4-bit
                     // whiteMakeupCodes index; the black run then continues.
                     if (nLength == 12) {
                        skipBits(5);
                        lookBits = readBits(4);
                        entry = FaxTables.whiteMakeupCodes[lookBits];
                        nLength = (entry >>> 1) & 0x00000007;
                        code = (entry >>> 4) & 0x00000fff;
                        skipBits(4 - nLength);
                        }
                        else
                      if (nLength == 15 ) {
                        throw new ImageConversionException("found EOL during black decoding");
                          } else {
                              skipBits(9 - nLength);
                              if ((entry & 0x00000001) == 0) {
                                  isWhiteRun = true;
                                  }
                              }
           } else
                  if (code == 200) {
                     lookBits = readBits(2);
                     entry = FaxTables.extensionCodes[lookBits];
                     code = (entry >>> 5) & 0x000007ff;
                     nLength = (entry >>> 1) & 0x0000000f;
                     skipBits(2 - nLength);
                     isWhiteRun = true;
                     } else {
                        skipBits(4 - nLength);
                        isWhiteRun = true;
                        }
             runLength += code;
            } //end inner while

        }

        return runLength;
    }

 /**
  * Consumes the EOL before a T.4 row and returns 1 for a 1D row; when lines carry tag bits it
  * returns the bit after the EOL, so 0 means 2D.
  */
 private final int readTag(boolean isFirstTag, boolean is1D) throws ImageConversionException {
  if (eolState == 0) {
   // With eolState 0, the cursor ends just after the first 1 bit: 12 zeros are followed by
   // single-bit reads up to a 1, and each other branch moves back exactly the bits below the
   // highest set bit. E.g. peek 5, binary 101, moves back two bits.
   int peek = peekBits(12);
   // For the first tag, 12 zeros followed by the 4 bits 0001 switch to eolState 1, and the row is
   // taken as 1D without a tag bit.
   if (isFirstTag && peek == 0 && peekBits(4) == 1) {
    eolState = 1;
    return 1;
   }
   if (peek == 1) {
    // EOL
   }else if (peek == 0) {
    // empty line
    while(readBits(1) == 0);
   }else if (peek < 4) {
    skipBits(1);
   }else if (peek < 8) {
    skipBits(2);
   }else if (peek < 16) {
    skipBits(3);
   }else if (peek < 32) {
    skipBits(4);
   }else if (peek < 64) {
    skipBits(5);
   }else if (peek < 128) {
    skipBits(6);
   }else if (peek < 256) {
    skipBits(7);
   }else if (peek < 512) {
    skipBits(8);
   }else if (peek < 1024) {
    skipBits(9);
   }else if (peek < 2048) {
    skipBits(10);
   }else if (peek < 4096) {
    skipBits(11);
   }
  }else if (eolState == 1){
   // The rest of the current byte must be zero and is consumed, reaching a byte boundary; with
   // fewer than 4 bits left a whole zero byte must follow, then zero bytes are skipped up to a
   // byte equal to 1.
   int bitsLeft = 8 - bitOffset;
   if (peekBits(bitsLeft) != 0) {
    throw new ImageConversionException("fill bits before EOL have to be 0");
   }
   if (bitsLeft < 4 && peekBits(8) != 0) {
    throw new ImageConversionException("fill bits before EOL have to be 0");
   }
   int peek;
   while ((peek = peekBits(8)) != 1) {
    if (peek != 0) {
     throw new ImageConversionException("fill bits before EOL have to be 0");
    }
   }
  }
  if (is1D) {
   return 1;
  }else {
   return readBits(1);
  }
 }

    /**
     * Exchanges the arrays without copying; runCount stays as it is and so counts the entries of
     * refLine.
     */
    private final void swapLines() {
        swapTemp = refLine;
        refLine = codingLine;
        codingLine = swapTemp;
 }

 /**
  * Decodes one 1D row of alternating runs, starting with white. Black runs are painted at
  * dstOffset, and every run end goes into codingLine so a following 2D row can use it. Makeup
  * codes (bit 0 set) add to currentX and keep the colour; a terminating code switches colour and
  * records currentX.
  */
 private final void decodeRow(int dstOffset) throws ImageConversionException {
  boolean isWhite = true;
  int currentX = 0;
  int entry;
  runCount = 0;
  while(currentX < width){
   while(isWhite){
    int initBits = peekBits(10);
    entry = FaxTables.whiteCodes[initBits];
    int isT = entry & 0x0001;
    int nLength = (entry >>> 1) & 0x0000000f;
    switch(nLength) {
     case 12 : {
                                    initBits = ((initBits << 2) & 0x0000000c) | readBits(2);
       int code = FaxTables.whiteMakeupCodes[initBits];
                                    int nBits = (code >>> 1) & 0x00000007;
                                    currentX += (code >>> 4) & 0x00000fff;
                                    skipBits(4 - nBits);
       break;
        }
     case 0 : throw new ImageConversionException("Invalid code encountered");
     case 15 : throw new ImageConversionException("EOL code word encountered in White run");
     default : {
       currentX += (entry >>> 5) & 0x000007ff;
                                    skipBits(10 - nLength);
       if(isT == 0){
        isWhite = false;
        codingLine[runCount++] = currentX;
       }
       break;
      }
     }
   }
   // For compression 2 each row starts on a byte boundary, so a partly read byte is skipped once
   // the row reaches width.
   if(currentX == width) {
    if (compression == 2 && bitOffset != 0) {
     newByteOffset++;
     bitOffset = 0;
    }
    break;
   }
   while(!isWhite){
    // A 4-bit window picks black codes as in readRun: 100 leads to blackLongCodes, 200 to
    // extensionCodes, and other entries end the run after moving back 4 - nLength bits.
    int initBits = readBits(4);
    entry = FaxTables.blackShortCodes[initBits];
    int nLength = (entry >>> 1) & 0x0000000f;
    int code = (entry >>> 5) & 0x000007ff;
    if(code == 100) {
     initBits = peekBits(9);
     entry = FaxTables.blackLongCodes[initBits];
     int isT = entry & 0x0001;
     nLength = (entry >>> 1) & 0x0000000f;
     code = (entry >>> 5) & 0x000007ff;
     if(nLength == 12) {
      skipBits(5);
      initBits = readBits(4);
      entry = FaxTables.whiteMakeupCodes[initBits];
      nLength = (entry >>> 1) & 0x00000007;
      code = (entry >>> 4) & 0x00000fff;
      fillRun(dstOffset, currentX, code);
      currentX += code;
      skipBits(4 - nLength);
      }else if (nLength == 15 ) {
       throw new ImageConversionException("EOL code word encountered in Black run.");
       }else {
       fillRun(dstOffset, currentX, code);
       currentX += code;
       skipBits(9 - nLength);
       if(isT == 0) {
        isWhite = true;
        codingLine[runCount++] = currentX;
       }
      }
     }else if(code == 200) {
            // Additional Make up code
      initBits = readBits(2);
      entry = FaxTables.extensionCodes[initBits];
      code = (entry >>> 5) & 0x000007ff;
                                    nLength = (entry >>> 1) & 0x0000000f;
      fillRun(dstOffset, currentX, code);
      currentX += code;
                                    skipBits(2 - nLength);
      isWhite = true;
      codingLine[runCount++] = currentX;
      }else {
      fillRun(dstOffset, currentX, code);
      currentX += code;
      skipBits(4 - nLength);
      isWhite = true;
      codingLine[runCount++] = currentX;
      }
    }
   if(currentX == width) {
    if(compression == 2 && bitOffset != 0) {
     newByteOffset++;
     bitOffset = 0;
        }
    break;
   }
  }
  // The row end is appended last, matching the terminating entry of the 2D loops.
  codingLine[runCount++] = currentX;
 }
}
