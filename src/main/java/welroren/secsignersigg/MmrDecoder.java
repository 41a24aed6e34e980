/*
 * Decodes variable-length codes from a ByteArrayBitInputStream through a bit buffer. bitBuffer
 * gains whole bytes at its low end, and its lowest bitCount bits are the unread ones, next bit
 * first. Each code reader looks up a window of those bits in an MmrCodeTables array, consumes the
 * bit length in the entry's first slot and returns its second slot. All readers share this buffer,
 * so calls must follow the order of the coded data; bytesRead counts input bytes since reset.
 */
package welroren.secsignersigg;

import java.io.EOFException;

public class MmrDecoder extends BitReaderBase
{
    private ByteArrayBitInputStream input;
    private long bitCount;
    private long bitBuffer;
    private long bytesRead;

    public MmrDecoder(ByteArrayBitInputStream input)
    {
        this.input = input;
    }

    public int get2DCode() throws EOFException
    {
        int[] entry;
        
        Logger.logInfo("jbig2.MMRDecoder.get2DCode");
        
        if (bitCount == 0)
        {
            bitBuffer = ((input.readByte()) & 0xFF);
            bitCount = 8;
            bytesRead += 1;
            entry = MmrCodeTables.twoDimensionalCodes[(int)(((bitBuffer >> 1) & mask) & 0x7F)];
        }
        else if (bitCount == 8)
        {
            entry = MmrCodeTables.twoDimensionalCodes[(int)(((bitBuffer >> 1) & mask) & 0x7F)];
        }
        else
        {
            // With fewer than eight bits left, the unread bits are shifted up and padded with
            // zeros to a 7-bit index: the three bits 101 give 1010000, index 80.
            entry = MmrCodeTables.twoDimensionalCodes[(int)(((bitBuffer << (7 - (int)bitCount)) & mask) & 0x7F)];

            // If the padded guess has a negative length or needs more bits than are buffered, a
            // byte is appended and the top seven unread bits are looked up again.
            if ((entry[0] < 0) || (entry[0] > bitCount))
            {
                long nb = (((input.readByte()) & 0xFF));
                
                bitBuffer = ((bitBuffer << 8) & mask) | nb;
                bitCount += 8;
                bytesRead += 1;
                entry = MmrCodeTables.twoDimensionalCodes[(int)(((bitBuffer >> ((int)bitCount - 7)) & mask) & 0x7F)];
            }
        }
        
        if (entry[0] < 0)
            return 0;
        
        bitCount -= entry[0];
        return entry[1];
    }

    public long readBits(int numBytes) throws EOFException
    {
        while (bitCount < numBytes)
        {
            bitBuffer = ((bitBuffer << 8) & mask) | ((input.readByte()) & 0xFF);
            bitCount += 8;
            bytesRead += 1;
        }

        // Peeks only: bitCount is left unchanged, so the same bits come back until a code reader
        // consumes them. numBytes is compared with bitCount and so counts bits; the result is cut
        // to 24 bits.
        return ((bitBuffer >> (bitCount - numBytes)) & 0xffffff);
    }

    public int getBlackCode() throws EOFException
    {
        int[] entry;
        long rawBits;
        
        Logger.logInfo("jbig2.MMRDecoder.getBlackCode");
        
        if (bitCount == 0)
        {
            bitBuffer = ((input.readByte()) & 0xFF);
            bitCount = 8;
            bytesRead += 1;
        }

        do {
            // Six leading zeros pick the long table, indexed by the last seven bits of a 13-bit
            // window; the window is padded with zeros on the right when fewer bits are buffered.
            if ((bitCount >= 6) && ((((bitBuffer >> (bitCount - 6)) & mask) & 0x3F) == 0))
            {
                if (bitCount <= 13)
                    rawBits = ((bitBuffer << (13 - bitCount)) & mask);
                else
                    rawBits = (bitBuffer >> (bitCount - 13)) & mask;
                
                entry = MmrCodeTables.blackLongCodes[(int)(rawBits & 0x7F)];
            }
            else if ((bitCount >= 4) && ((((bitBuffer >> (bitCount - 4)) & 0xF)) == 0))
            {
                if (bitCount <= 12)
                    rawBits = ((bitBuffer << (12 - bitCount)) & mask);
                else
                    rawBits = ((bitBuffer >> (bitCount - 12)) & mask);
                
                // The low byte of the 12-bit window minus 64 indexes the medium table, so 0x4A
                // gives index 10; a negative result indexes back from the end of the long table.
                int index = ((int)((rawBits & 0xFF) - 64));
                
                if (index >= 0)
                    entry = MmrCodeTables.blackMediumCodes[index];
                else
                    entry = MmrCodeTables.blackLongCodes[MmrCodeTables.blackLongCodes.length + index];
            }
            else
            {
                if (bitCount <= 6)
                    rawBits = ((bitBuffer << (6 - bitCount)) & mask);
                else
                    rawBits = (bitBuffer >> (bitCount - 6)) & mask;
                
                int index = (int)(rawBits & 0x3F);
                
                if (index >= 0)
                    entry = MmrCodeTables.blackShortCodes[index];
                else
                    entry = MmrCodeTables.blackMediumCodes[MmrCodeTables.blackMediumCodes.length + index];
            }
            
            // A code is taken only if its length is positive and fully buffered. Failing that,
            // with 13 bits buffered one bit is dropped and 1 returned; with fewer, another byte is
            // appended and the lookup retried.
            if (entry[0] > 0 && entry[0] <= bitCount)
            {
                bitCount -= entry[0];
                return entry[1];
            }

            if (bitCount >= 13)
            {
                bitCount--;
                return 1;
            }

            bitBuffer = ((bitBuffer << 8) & mask) | ((input.readByte()) & 0xFF);
            bitCount += 8;
            bytesRead += 1;
        } while (true);
    }

    public int getWhiteCode() throws EOFException
    {
        int[] entry;
        long rawBits;
        
        Logger.logInfo("jbig2.MMRDecoder.getWhiteCode");
        
        if (bitCount == 0)
        {
            bitBuffer = ((input.readByte()) & 0xFF);
            bitCount = 8;
            bytesRead += 1;
        }

        do {
            // Seven leading zeros pick the long table by the low five bits of a 12-bit window;
            // other patterns index the short table by the next nine bits.
            if (bitCount >= 7 && ((((bitBuffer >> (bitCount - 7)) & mask) & 0x7F) == 0))
            {
                if (bitCount <= 12)
                    rawBits = ((bitBuffer << (12 - bitCount)) & mask);
                else
                    rawBits = (bitBuffer >> (bitCount - 12)) & mask;
                
                entry = MmrCodeTables.whiteLongCodes[(int)(rawBits & 0x1F)];
            }
            else
            {
                if (bitCount <= 9)
                    rawBits = ((bitBuffer << (9 - (int)bitCount)) & mask);
                else
                    rawBits = (bitBuffer >> (bitCount - 9)) & mask;
                
                int index = (int)(rawBits & 0x1FF);
                
                if (index >= 0)
                    entry = MmrCodeTables.whiteShortCodes[index];
                else
                    entry = MmrCodeTables.whiteShortCodes[MmrCodeTables.whiteShortCodes.length + index];
            }

            if (entry[0] > 0 && entry[0] <= bitCount)
            {
                bitCount -= entry[0];
                return entry[1];
            }

            if (bitCount >= 12)
            {
                bitCount--;
                return 1;
            }

            bitBuffer = ((bitBuffer << 8) & mask) | ((input.readByte()) & 0xFF);
            bitCount += 8;
            bytesRead += 1;
        } while (true);
    }

    @Override
    public void reset()
    {
        bitCount = 0;
        bytesRead = 0;
        bitBuffer = 0;
    }

    public void skipBits(int nBytes) throws EOFException
    {
        // nBytes is an absolute target for bytesRead rather than a count: with 5 bytes read since
        // reset, skipBits(8) discards 3 more. Buffered bits stay as they are.
        while (bytesRead < nBytes)
        {
            input.readByte();
            bytesRead++;
        }
    }
}
