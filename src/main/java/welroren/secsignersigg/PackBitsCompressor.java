package welroren.secsignersigg;

/**
 * PackBitsCompressor.
 */
public class PackBitsCompressor extends TiffEncoder
    {
    /**
     * @param  bytes
     * @return byte[]
     */
    public static byte[] encodePackBits(byte[] bytes)
        {
        if (bytes == null)
            return(null);

        int    sourceIdx   = 0;
        int    targetIdx   = 0;
        int    packSize    = 127;
        // Worst case is one count byte for every 127 input bytes. For example, 254 bytes allocate
        // 256.
        byte[] targetBytes = new byte[bytes.length + ((bytes.length + 126) / 127)];
        int    sourceMax   = bytes.length;
        byte   lastByte;
        byte   sourceByte;
        int    packStart;

        while (sourceIdx < sourceMax)
            {
            // Count repeated bytes
            lastByte = 1;
            sourceByte = bytes[sourceIdx];
            while (lastByte < packSize)
                {
                // This comparison reads bytes[sourceIdx + 1], so it only runs while a following
                // byte exists.
                if ((sourceIdx < sourceMax - 1) && (bytes[sourceIdx] == bytes[sourceIdx + 1]))
                    {
                    lastByte++;
                    sourceIdx++;
                    }
                else
                    {
                    break;
                    }
                }

            if (lastByte > 1)
                {
                targetBytes[targetIdx++] = (byte) -(lastByte - 1);
                targetBytes[targetIdx++] = sourceByte;
                sourceIdx ++;
                }

            // Collect unique bytes
            lastByte   = 0;
            // Keeps a slot for the literal count byte, which is filled in after the bytes have
            // been collected.
            packStart  = targetIdx;
            while (lastByte < packSize)
                {
                if (!(((sourceIdx < sourceMax - 1) && (bytes[sourceIdx] != bytes[sourceIdx + 1]))
                    || ((sourceIdx < sourceMax - 2) && (bytes[sourceIdx] != bytes[sourceIdx + 2]))))
                    {
                    break;
                    }
                else
                    {
                    lastByte++;
                    targetBytes[++targetIdx] = bytes[sourceIdx++];
                    }
                }
            if (lastByte > 0)
                {
                targetBytes[packStart] = (byte) (lastByte - 1);
                // Move past the last copied byte.
                targetIdx++;
                }
            // Cornercase:
            // We have reached the last byte of the source array but we have not collected enough
            // data for a complete block.
            if (sourceIdx == sourceMax - 1)
                {
                if ((lastByte > 0) && (lastByte < 128))
                    {
                    // Add the last byte to the collected block of unique data...
                    targetBytes[packStart]++;
                    targetBytes[targetIdx++] = bytes[sourceIdx++];
                    }
                else
                    {
                    // Store a block of length one.
                    targetBytes[targetIdx++] = 0;
                    targetBytes[targetIdx++] = bytes [sourceIdx++];
                    }
                }
            }

        // Create the final byte array with the exact size for return.
        byte[] resultArray = new byte[targetIdx];
        // Trims the worst-case buffer down to the bytes that were actually produced.
        System.arraycopy(targetBytes, 0, resultArray, 0, resultArray.length);

        return (resultArray);
        }
    }
