/*
 * Implements DataInputSource over a ByteArrayBitInputStream by pulling single bytes with read()
 * and assembling multi-byte values low byte first. Floats, doubles and longs are built from
 * readInt, so they share that order. The numeric readers throw EOFException when a read() returns
 * a negative value. seek, skips, readFully, length and position go straight to the stream, while
 * readLine and readUTF read nothing and return an empty string.
 */
package welroren.secsignersigg;

import java.io.EOFException;

public class StreamDataInput implements DataInputSource
{
    private ByteArrayBitInputStream input;


    public StreamDataInput(ByteArrayBitInputStream input)
    {
        this.input = input;
    }

    @Override
    public byte readByte() throws EOFException
    {
        int ch = input.read();
        
        if (ch < 0)
            throw new EOFException();
        
        return (byte)(ch);
    }

    @Override
    public char readChar() throws EOFException
    {
        int ch1 = input.read();
        int ch2 = input.read();
        
        // The OR of the two values is negative if either is, so one test covers both reads; the
        // bytes 0x34, 0x12 give 0x1234.
        if ((ch1 | ch2) < 0)
            throw new EOFException();
        
        return (char)((ch1) + (ch2 << 8));
    }

    @Override
    public double readDouble() throws EOFException
    {
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public float readFloat() throws EOFException
    {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public short readShort() throws EOFException
    {
        int ch1 = input.read();
        int ch2 = input.read();
        
        if ((ch1 | ch2) < 0)
            throw new EOFException();
        
        // The sum is cast to short, so the bytes 0xFF 0xFF give -1, while readUnsignedShort
        // returns the same bytes as 65535.
        return (short)((ch1) + (ch2 << 8));
    }

    @Override
    public int readInt() throws EOFException
    {
        int ch1 = input.read();
        int ch2 = input.read();
        int ch3 = input.read();
        int ch4 = input.read();
        
        if ((ch1 | ch2 | ch3 | ch4) < 0)
            throw new EOFException();
        
        // The bytes 0x78 0x56 0x34 0x12 give 0x12345678; the fourth byte, shifted by 24, sets the
        // sign.
        return ((ch1) + (ch2 << 8) + (ch3 << 16) + (ch4 << 24));
    }

    @Override
    public int readUnsignedByte() throws EOFException
    {
        int ch = input.read();
        
        if (ch < 0)
            throw new EOFException();
        
        return ch;
    }

    @Override
    public int readUnsignedShort() throws EOFException
    {
        int ch1 = input.read();
        int ch2 = input.read();
        
        if ((ch1 | ch2) < 0)
            throw new EOFException();
        
        return (ch1) + (ch2 << 8);
    }

    @Override
    public long readLong() throws EOFException
    {
        // The first int read is the low half, masked to unsigned so its sign does not spill into
        // the high half; the second is shifted up 32.
        return (readInt() & 0xffffffffL) + ((long)readInt() << 32L);
    }

    @Override
    public boolean readBoolean()
    {
        return input.read() != 0;
    }

    @Override
    public void seek(long loc)
    {
        input.seek(loc);
    }

    @Override
    public int skipBytes(int n)
    {
        return input.skipBytes(n);
    }

    @Override
    public void readFully(byte[] b)
    {
        readFully(b, 0, b.length);
    }

    @Override
    public void readFully(byte[] b, int offset, int len)
    {
        input.readFully(b, offset, len);
    }

    @Override
    public String readLine()
    {
        return "";
    }

    @Override
    public String readUTF()
    {
        return "";
    }

    @Override
    public long getLength()
    {
        return input.getLength();
    }

    @Override
    public long getPosition()
    {
        return input.getPosition();
    }
}
