/*
 * Unpacks palette bytes into ARGB ints and returns one channel at a time as a byte array. The
 * constructor reads mcount entries of three bytes, or four with alpha, starting at offset. The
 * extract methods shift each entry down and, while the offset flag is set, add 0x80 to every byte.
 */
package welroren.secsignersigg;

public class PaletteTable
{
    private byte[] data;
    private int entryCount;
    private int[] table;
    private boolean offset;

    public PaletteTable(byte[] data, boolean includeAlpha, boolean isOffset, int offset, int mcount)
    {
        this.data = data;
        entryCount = mcount;
        // Room for 256 entries, of which only the first mcount are filled and read, so mcount must
        // not exceed 256.
        table = new int[256];

        this.offset = isOffset;
        
        int pos = offset;
        // Without alpha every entry is opaque 255; with it, the fourth byte sets alpha, so the
        // bytes 10 20 30 40 give 0x280A141E.
        int alpha = 255;
        
        for (int x = 0; x < mcount; x++)
        {
            int r = this.data[pos++] & 0xFF;
            int g = this.data[pos++] & 0xFF;
            int b = this.data[pos++] & 0xFF;

            if (includeAlpha)
                alpha = this.data[pos++] & 0xFF;

            table[x] = (alpha << 24) | (r << 16) | (g << 8) | b;
        }            
    }

    public void setOffset(boolean flag)
    {
        this.offset = flag;
    }

    public final byte[] getHighBytes()
    {
        return extractBytes(16);
    }

    public final byte[] getMidBytes()
    {
        return extractBytes(8);
    }

    public final byte[] getLowBytes()
    {
        return extractBytes(0);
    }

    private final byte[] extractBytes(int shiftCount)
    {
        byte[] result = new byte[entryCount];

        if (shiftCount <= 0)
        {
            for (int x = 0; x < entryCount; x++)
                result[x] = (byte)(table[x]);
        }
        else
        {
            for (int x = 0; x < entryCount; x++)
                result[x] = (byte)(table[x] >> shiftCount);
        }

        if (offset)
        {
            for (int x = 0; x < result.length; x++)
                result[x] += 0x80;
        }

        return result;
    }
}
