/*
 * Wraps a byte array as a value type: equality follows the contents, hashCode is cached after its
 * first computation, and compare orders arrays by unsigned bytes and then by length.
 */
package welroren.secsignersigg;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class ByteArray implements Serializable
{
    private static final long serialVersionUID = 20200617001L;
 
    private byte[] bytes;

    /**
     * Cached hashCode result, where 0 means "not computed yet". Contents that hash to 0, such as
     * an empty array, are therefore recomputed on every call.
     */
    private int hash;

    /**
     * Leaves bytes null, so hashCode returns 0 while length and compare throw
     * NullPointerException.
     */
    protected ByteArray()
    {
    }

    /**
     * The bytes buffer cannot be <code>null</code>.
     */
    public ByteArray(byte[] bytes)
    {
        Objects.requireNonNull(bytes, "ByteArray's buffer is null.");
        this.bytes = bytes;
    }

    public byte[] getBytes()
    {
        return this.bytes;
    }

    @Override
    public int hashCode()
    {
        if (null == this.bytes)
        {
            return 0;
        }
 
        if (this.hash != 0)
        {
            return this.hash;
        }

        int h = 0;
        for (int i = 0; i < this.bytes.length; i++)
        {
            int a = this.bytes[i] & 0xff;
            int b = i % 4;
            // Each byte is XORed into the int byte lane chosen by i % 4. For example, {0x01, 0x02}
            // gives 0x01 ^ 0x0200 = 0x0201.
            h ^= a << (b << 3);
        }
        // The cache is never refreshed, so the array returned by getBytes must not be changed
        // after the first hashCode call.
        this.hash = h;
        return this.hash;
    }

    public int length()
    {
        return this.bytes.length;
    }

    /**
     * If <code>o</code> is <code>null</code>, <code>false</code> will be returned.
     */
    @Override
    public boolean equals(Object o)
    {
        if (null == o)
        {
            return false;
        }
        
        if (!(o instanceof ByteArray))
        {
            return false;
        }
 
        return Arrays.equals(this.bytes, ((ByteArray) o).bytes);
    }

    /**
     * If <code>byteArray</code> is <code>null</code>, 1 will be returned.
     */
    protected int compare(ByteArray byteArray)
    {
        if (byteArray == null)
        {
            return 1;
        }
 
        int len1 = this.bytes.length;
        int len2 = byteArray.bytes.length;
        int min = Math.min(len1, len2);

        for (int i = 0; i < min; i++)
        {
            // Masking with 0xff compares the bytes as unsigned values: 0x80 against 0x7f gives 1,
            // although 0x80 is negative as a Java byte.
            int a = this.bytes[i] & 0xff;
            int b = byteArray.bytes[i] & 0xff;
     
            if (a > b)
            {
                return 1;
            }
            if (b > a)
            {
                return -1;
            }
        }
        // When the common prefix is equal, the shorter array sorts first, so {1,2} against {1,2,3}
        // gives -1.
        return Integer.compare(len1, len2);
    }
}
