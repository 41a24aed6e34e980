/*
 * Compresses bytes with TIFF-style LZW. Codes start at 9 bits and widen up to 12, with 256 as the
 * clear code and 257 as end of data. Known strings are kept as (prefix code, suffix byte) pairs in
 * prefixCodes and suffixChars, and found through an open-addressed hash table. writeCode packs
 * each code most significant bit first through bitBuffer/bitCount. Each compress call resets the
 * tables before it starts.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;

/**
 * Compression of data with the LZW method used by TIFF.
 */
public class LzwCompressor extends TiffEncoder
    {
    /**
     * Hash table size; TABLE_SKIP is the probe step on collisions, and both wrap modulo
     * TABLE_SIZE.
     */
    private static final int    TABLE_SIZE  = 9973;
    private static final int    TABLE_SKIP  = 2039;

    private final int[] codeLimits = { 511, 1023, 2047, 4095 };

    private short[] prefixCodes;
    private byte[]  suffixChars;
    private int     codeBits;
    private short   nextCode;
    private int     bitBuffer;
    private int     bitCount;
    private int     maxCode;
    private short[] hashTable;

    /**
     * @param  source Array of bytes
     * @return Array of bytes
     */
    public byte[] compress(byte[] source)
        {
        ByteArrayOutputStream  out        = new ByteArrayOutputStream();
        short                  prefixBuf  = -1;

        // Allocates the arrays. Codes 0..255 stand for single bytes, and the first free code is
        // 258.
        resetTable(true);
        maxCode   = (1 << codeBits) - 1;

        writeCode(out, 256); // clear code

        for (byte sourceByte : source)
            {
            short  codeByte = -1;
            short  codeIdx  = 0;
            short  compByte = 0;
            int    offset   = 0;

            if (prefixBuf == -1)
                {
                codeByte = (short) (sourceByte & 0xff);
                }
            else
                {
                // The hash key puts the new byte in the high half and XORs in the prefix code.
                // Byte 0x41 after prefix 0x41 gives 0x4141 = 16705, so the offset is 16705 % 9973
                // = 6732.
                compByte = (short) ((sourceByte << 8) ^ prefixBuf);
                offset = ((compByte & 0xffff) % TABLE_SIZE); // Remove the sign
                // Probing stops at an empty slot (-1), meaning the string is unknown, or at the
                // slot whose code has this prefix and suffix.
                while (((codeIdx = hashTable[offset]) != -1)
                         && !((prefixCodes[codeIdx] == prefixBuf) && (suffixChars[codeIdx] == sourceByte)))
                    {
                    offset = (offset + TABLE_SKIP) % TABLE_SIZE;
                    }
                codeByte = hashTable[offset];
                }

            if (codeByte != -1)
                {
                prefixBuf = codeByte;
                }
            else
                {
                // For an unknown string, the prefix's code is written. Prefix plus byte gets
                // nextCode in the first free probe slot, and the byte starts the next string.
                writeCode(out, prefixBuf);

                compByte = (short) ((sourceByte << 8) ^ prefixBuf);
                offset   = ((compByte & 0xffff) % TABLE_SIZE); // Remove the sign

                while (hashTable[offset] != -1)
                    {
                    offset = (offset + TABLE_SKIP) % TABLE_SIZE;
                    }
                hashTable[offset] = nextCode;

                // Add the new code to the prefix/suffix buffers
                suffixChars[nextCode]=sourceByte;
                prefixCodes[nextCode]=prefixBuf;
                nextCode++;
                // The code width grows when nextCode passes the limit, for example from 9 to 10
                // bits at 512. At 12 bits, a clear code is written instead, and the tables restart
                // at 9 bits with code 258.
                if (nextCode > maxCode)
                    {
                    if (codeBits == 12)
                        {
                        writeCode(out, 256); // clear code
                        resetTable(false);
                        }
                    else
                        {
                        codeBits++;
                        }
                    maxCode = (1 << codeBits) - 1;
                    }

                prefixBuf = (short) (sourceByte & 0xff);
                }
            }

        // The code for the last pending prefix, the end-of-data code and any partially filled bit
        // buffer are written before returning.
        if (prefixBuf != -1)
            {
            // The extra nextCode++ may widen codeBits before the end code is written.
            writeCode(out, prefixBuf);
            nextCode++;
            if (nextCode > maxCode && codeBits < 12)
                {
                codeBits++;
                }
            }
        writeCode(out, 257); // end-of-data code
        if (bitCount > 0)
            {
            // Leftover bits sit in the top byte of bitBuffer and are written zero-padded; the
            // accumulator is then cleared for the next call.
            out.write(bitBuffer >> 24);
            }
        bitBuffer = 0;
        bitCount  = 0;
        return out.toByteArray();
        }

    /**
     * @param p_initialize
     */
    private final void resetTable(boolean p_initialize)
        {
        int i;

        if (p_initialize)
            hashTable   = new short[TABLE_SIZE];

        for (i=0; i < TABLE_SIZE; i++)
            hashTable[i] = -1;

        codeBits   = 9;
        nextCode   = 258;

        if (p_initialize)
            {
            prefixCodes = new short[4096];
            suffixChars = new byte[4096];
            }

        // Only entries 0..257 are reset here; higher entries are overwritten as their codes are
        // handed out again.
        for (i=0; i < nextCode; i++)
            {
            prefixCodes[i]= -1;
            suffixChars[i]=(byte) i;
            }
        }

    /**
     * @param out
     * @param code The code to encode.
     */
    private final void writeCode(ByteArrayOutputStream out, int code)
        {
        // Each code is placed just below the pending bits: with 9-bit codes and bitCount 0, the
        // shift is 23, filling bits 31..23.
        bitBuffer |= code << (32 - codeBits - bitCount);
        bitCount  += codeBits;

        while (bitCount >= 8)
            {
            out.write(bitBuffer >> 24);
            bitBuffer <<= 8;
            bitCount -= 8;
            }
        }
    }
